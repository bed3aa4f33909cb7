// Stand-in for Scan Kit's ScanUtil. The scanner (camera and decoder) is a device and is not
// rebuilt: startScan starts its screen for a result, and what it read comes back to the activity's
// onActivityResult as RESULT_OK with SCAN_RESULT_CODE (Int) and SCAN_RESULT (an HmsScan).
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Intent
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

object ScanUtil {
	const val SCAN_ACTION = "com.huawei.hms.hmsscankit.SCAN"

	@JvmStatic
	fun startScan(activity: Activity, requestCode: Int, options: HmsScanAnalyzerOptions) =
		activity.startActivityForResult(Intent(SCAN_ACTION).putExtra("ScanFormatValue", options.mode), requestCode)
}
