/*
 * Declares the contract a scan manager implements and the objects passed between page code and it.
 * ScanCodeOption carries the requested type names and three callbacks. success receives a
 * ScanCodeSuccessCallbackResultImpl, while fail and complete receive a GeneralCallbackResultImpl
 * with errMsg. scanTypeMap turns type names into Scan Kit bit flags, and reverseScanTypeMap turns
 * a read flag back into its name. Every flag is distinct, so no name is lost in the reverse map.
 */
package uts.sdk.modules.limeScan

import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 扫码管理器
interface HMScanManager {
	/**
	 * Returns nothing: every outcome reaches the caller only through the option's callbacks.
	 */
	fun scanCode(options: ScanCodeOption)
}

// 扫码参数
class ScanCodeOption(
	var onlyFromCamera: Boolean? = null,
	var scanType: UTSArray<String>? = null,
	var scanMode: String? = null,
	var success: ((res: ScanCodeSuccessCallbackResultImpl) -> Unit)? = null,
	var fail: ((res: GeneralCallbackResultImpl) -> Unit)? = null,
	var complete: ((res: GeneralCallbackResultImpl) -> Unit)? = null,
) : UTSObject() {}

// 扫码成功的结果
class ScanCodeSuccessCallbackResultImpl(
	@JsonNotNull
	var result: String,
	@JsonNotNull
	var scanType: String,
) : UTSObject() {}

// 通用回调结果
class GeneralCallbackResultImpl(
	@JsonNotNull
	var errMsg: String,
) : UTSObject() {}

// 扫码类型名 → HmsScan 类型
val scanTypeMap = Map<String, Number>(
	"qrCode" to HmsScan.QRCODE_SCAN_TYPE,
	"aztec" to HmsScan.AZTEC_SCAN_TYPE,
	"datamatrix" to HmsScan.DATAMATRIX_SCAN_TYPE,
	"pdf417" to HmsScan.PDF417_SCAN_TYPE,
	"code128" to HmsScan.CODE128_SCAN_TYPE,
	"code39" to HmsScan.CODE39_SCAN_TYPE,
	"code93" to HmsScan.CODE93_SCAN_TYPE,
	"codabar" to HmsScan.CODABAR_SCAN_TYPE,
	"ean13" to HmsScan.EAN13_SCAN_TYPE,
	"ean8" to HmsScan.EAN8_SCAN_TYPE,
	"itf" to HmsScan.ITF14_SCAN_TYPE,
	"upcA" to HmsScan.UPCCODE_A_SCAN_TYPE,
	"upcE" to HmsScan.UPCCODE_E_SCAN_TYPE,
)

// HmsScan 类型 → 扫码类型名
val reverseScanTypeMap = Map<Number, String>(*scanTypeMap.map { (name, type) -> type to name }.toTypedArray())
