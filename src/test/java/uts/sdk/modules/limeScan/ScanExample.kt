/*
 * Runs one scan end to end by hand, configured from system properties, and prints each callback
 * instead of asserting. Control passes through at most two started activities. The first is an
 * optional permission request, answered the same way for every permission. The second is the
 * scanner, answered with the configured read or a cancel.
 */
package uts.sdk.modules.limeScan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.HostActivity
import io.dcloud.uts._uA
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/**
 * Starts the plug-in as its host does: opens HostActivity, calls scanCode as a page would, lets the
 * user answer the permission request (scan.allow) and the scanner hand back what it read
 * (scan.text, scan.type) or close with back (scan.cancel). Run by name: mvn -q test -Dtest=ScanExample -Dscan.types=qrCode ...
 */
@RunWith(RobolectricTestRunner::class)
class ScanExample {
	@Test
	fun scan() {
		val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		// Without scan.types scanType stays null; a value such as qrCode,ean13 becomes two names.
		val types = System.getProperty("scan.types")?.split(",")
		LScanManager().scanCode(
			ScanCodeOption(
				scanType = types?.let { _uA(*it.toTypedArray()) },
				success = { println("success: result=${it.result} scanType=${it.scanType}") },
				fail = { println("fail: ${it.errMsg}") },
				complete = { println("complete: ${it.errMsg}") },
			)
		)
		var started = shadowOf(activity).nextStartedActivityForResult
		// Null here means no permission was asked because all were held, so started is already the
		// scanner or null.
		val asked = started?.intent?.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)
		if (asked != null) {
			println("permissions asked: ${asked.joinToString()}")
			val answer = if (System.getProperty("scan.allow", "true").toBoolean()) PERMISSION_GRANTED else PERMISSION_DENIED
			// Every asked permission receives the same answer, in the order the names were listed.
			val results = Intent(started.intent).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { answer })
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, results)
			// After the answer the next started activity is the scanner, or null when scanning did
			// not start.
			started = shadowOf(activity).nextStartedActivityForResult
		}
		// Ends when no scanner started, for example after a refusal.
		val scanner = started ?: return
		println("scanner started: requestCode=${scanner.requestCode} typeMask=${scanner.intent.getIntExtra("ScanFormatValue", 0)}")
		// scan.type must be a key of scanTypeMap or !! throws; without scan.text the scanner
		// returns no HmsScan.
		val read = System.getProperty("scan.text")?.let { HmsScan(it, scanTypeMap.get(System.getProperty("scan.type", "qrCode"))!!.toInt()) }
		// An unset scan.cancel reads as false, so the default is RESULT_OK.
		val resultCode = if (System.getProperty("scan.cancel").toBoolean()) Activity.RESULT_CANCELED else Activity.RESULT_OK
		shadowOf(activity).receiveResult(scanner.intent, resultCode, Intent().putExtra("SCAN_RESULT_CODE", 0).putExtra("SCAN_RESULT", read))
		// Lets work posted to the main looper within 50 ms run, so its output prints before the
		// test returns.
		shadowMainLooper().idleFor(Duration.ofMillis(50))
	}
}
