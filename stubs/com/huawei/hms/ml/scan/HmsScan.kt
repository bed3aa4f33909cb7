// Stand-in for Scan Kit's scan result and scanner options: what the scanner read (its text and
// type flag), and the type mask it is asked to look for.
package com.huawei.hms.ml.scan

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds and parcels only the text and type, while Scan Kit's HmsScan also carries fields such as
 * its display result and corner points.
 */
class HmsScan(val originalValue: String, private val type: Int) : Parcelable {
	fun getScanType(): Int = type

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(originalValue)
		dest.writeInt(type)
	}

	companion object {
		const val QRCODE_SCAN_TYPE = 1
		const val AZTEC_SCAN_TYPE = 2
		const val DATAMATRIX_SCAN_TYPE = 4
		const val PDF417_SCAN_TYPE = 8
		const val CODE39_SCAN_TYPE = 16
		const val CODE93_SCAN_TYPE = 32
		const val CODE128_SCAN_TYPE = 64
		const val CODABAR_SCAN_TYPE = 128
		const val EAN13_SCAN_TYPE = 256
		const val EAN8_SCAN_TYPE = 512
		const val ITF14_SCAN_TYPE = 1024
		const val UPCCODE_A_SCAN_TYPE = 2048
		const val UPCCODE_E_SCAN_TYPE = 4096

		@JvmField
		val CREATOR = object : Parcelable.Creator<HmsScan> {
			override fun createFromParcel(source: Parcel) = HmsScan(source.readString()!!, source.readInt())

			override fun newArray(size: Int) = arrayOfNulls<HmsScan>(size)
		}
	}
}

class HmsScanAnalyzerOptions private constructor(val mode: Int) {
	/** Error checking and the view type shape the scanner's screen, which is not rebuilt here. */
	class Creator {
		private var mode = 0

		fun setHmsScanTypes(type: Int, vararg more: Int): Creator = apply { mode = more.fold(type) { m, t -> m or t } }

		fun setErrorCheck(errorCheck: Boolean): Creator = this

		fun setViewType(viewType: Int): Creator = this

		fun create() = HmsScanAnalyzerOptions(mode)
	}
}
