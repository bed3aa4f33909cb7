/*
 * Drives LScanManager and PermissionHelper under Robolectric through a real HostActivity. The
 * tests play the user and the scanner by answering the activities these start for a result. Each
 * test grants or withholds permissions and calls scan. It then answers either the permission
 * request (answer) or the scanner (reply). Finally it checks, in order, the lines the three
 * callbacks appended to calls. The scanner is recognised by request code 100, and its type mask by
 * the ScanFormatValue extra.
 */
package uts.sdk.modules.limeScan

import android.Manifest.permission.CAMERA
import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LimeScanTest {
	private lateinit var activity: HostActivity
	private val calls = mutableListOf<String>()

	@Before
	fun openHost() {
		// UTSAndroid is a shared object, so listeners left by earlier tests' managers would
		// otherwise also receive this test's results.
		UTSAndroid.offAppActivityResult()
		// setup() runs onCreate, which makes this activity UTSAndroid.uniActivity; with
		// uniActivity null a scan fails with 权限错误, as failuresBeforeTheScannerStartsNone checks.
		activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
	}

	/**
	 * Held permissions pass checkSelfPermission, so no permission request is started and the next
	 * started activity is the scanner itself.
	 */
	private fun hold(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

	/**
	 * Each callback appends one line, "success <text> <type>", "fail <msg>" or "complete <msg>",
	 * so tests assert both order and content.
	 */
	private fun scan(types: UTSArray<String>?, onlyFromCamera: Boolean? = null) = LScanManager().scanCode(
		ScanCodeOption(
			onlyFromCamera, types, null,
			{ calls.add("success ${it.result} ${it.scanType}") },
			{ calls.add("fail ${it.errMsg}") },
			{ calls.add("complete ${it.errMsg}") },
		)
	)

	/** Answers the permission dialog as the system does and returns the permissions it asked for. */
	private fun answer(vararg results: Int): List<String> {
		// Under Robolectric a permission request appears as an activity started for a result,
		// whose intent lists the permission names.
		val dialog = shadowOf(activity).nextStartedActivityForResult.intent
		// The results must follow the order of the names asked for; receiveResult routes them to
		// HostActivity.onRequestPermissionsResult.
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent(dialog).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
		return dialog.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()
	}

	private fun scanned(code: Int, read: HmsScan?) = Intent().putExtra("SCAN_RESULT_CODE", code).putExtra("SCAN_RESULT", read)

	/** The scanner hands back each result in turn, then 60 ms pass. */
	private fun reply(resultCode: Int, vararg results: Intent) {
		val started = shadowOf(activity).nextStartedActivityForResult
		// Every result goes to the same started scanner, imitating a scanner that answers more
		// than once before the looper runs.
		results.forEach { shadowOf(activity).receiveResult(started.intent, resultCode, it) }
		// Main-looper time lets delayed work run; scannerAnswersOtherThanARead expects only the
		// last of two results delivered in this window to be reported.
		shadowMainLooper().idleFor(Duration.ofMillis(60))
	}

	/**
	 * Peeks without removing, so a later reply or nextStartedActivityForResult still finds the
	 * scanner; -1 means the extra is missing.
	 */
	private fun startedMask(): Int = shadowOf(activity).peekNextStartedActivityForResult().intent.getIntExtra("ScanFormatValue", -1)

	@Test
	fun scanReportsWhatTheScannerRead() {
		hold(CAMERA, READ_MEDIA_IMAGES)
		scan(_uA("qrCode"))
		val started = shadowOf(activity).peekNextStartedActivityForResult()
		assertEquals(100, started.requestCode)
		assertEquals(HmsScan.QRCODE_SCAN_TYPE, startedMask())
		reply(Activity.RESULT_OK, scanned(0, HmsScan("hello", HmsScan.QRCODE_SCAN_TYPE)))
		assertEquals(listOf("success hello qrCode", "complete ok"), calls)
	}

	@Test
	fun permissionCheckResolvesWhatTheUserAnswers() {
		val answers = mutableListOf<Boolean>()
		// No permission is held in this test, so each check starts a request and resolves only
		// once answer delivers the choice.
		PermissionHelper.checkCameraPermission().then { answers.add(it) }
		answer(PERMISSION_GRANTED)
		PermissionHelper.checkCameraPermission().then { answers.add(it) }
		answer(PERMISSION_DENIED)
		PermissionHelper.checkSelfPermission(_uA("camera", "media")).then { answers.add(it) }
		// One granted and one denied resolves false, since the check needs every permission
		// granted.
		answer(PERMISSION_GRANTED, PERMISSION_DENIED)
		assertEquals(listOf(true, false, false), answers)
	}

	@Test
	fun detailedCheckSplitsGrantedFromDenied() {
		val results = mutableListOf<PermissionCheckResult>()
		PermissionHelper.checkPermissionDetail(_uA("camera", "media")).then { results.add(it) }
		// Only the first check starts a request; after hold the second resolves at once, as the
		// assertion runs with nothing answered.
		answer(PERMISSION_GRANTED, PERMISSION_DENIED)
		hold(CAMERA, READ_MEDIA_IMAGES)
		PermissionHelper.checkPermissionDetail(_uA("camera", "media")).then { results.add(it) }
		assertEquals(
			listOf(listOf(false, listOf(CAMERA), listOf(READ_MEDIA_IMAGES)), listOf(true, listOf(CAMERA, READ_MEDIA_IMAGES), listOf<String>())),
			results.map { listOf(it.allGranted, it.grantedPermissions, it.deniedPermissions) }
		)
	}

	@Test
	fun permissionNamesFollowTheSdk() {
		// With SDK_INT at 35, five names give four permissions: storage_read and media both map to
		// READ_MEDIA_IMAGES and appear once, storage to MANAGE_EXTERNAL_STORAGE, and an unknown
		// name to an empty string.
		assertEquals(
			listOf(CAMERA, READ_MEDIA_IMAGES, MANAGE_EXTERNAL_STORAGE, ""),
			PermissionHelper.getRequiredPermissions(_uA("camera", "storage_read", "media", "storage", "unknown"))
		)
		ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
		// Below 33 the storage names map to the legacy read and write permissions.
		val below33 = PermissionHelper.getRequiredPermissions(_uA("storage_read", "storage_write"))
		// SDK_INT is put back before asserting, so it is restored even when the assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
		assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), below33)
	}

	@Test
	fun scanTypesCollapseAndNoneScansAll() {
		hold(CAMERA, READ_MEDIA_IMAGES)
		// 8191 is the OR of all thirteen flags, 1 through 4096; barCode adds every flag but aztec,
		// datamatrix and pdf417, so with qrCode it is 8191 minus 2, 4 and 8, giving 8177; repeats
		// collapse, so qrCode and ean13 give 257.
		val cases = listOf(
			_uA<String>() to 8191,
			_uA("qrCode", "barCode") to (8191 and (HmsScan.AZTEC_SCAN_TYPE or HmsScan.DATAMATRIX_SCAN_TYPE or HmsScan.PDF417_SCAN_TYPE).inv()),
			_uA("qrCode", "ean13", "qrCode", "ean13") to (HmsScan.QRCODE_SCAN_TYPE or HmsScan.EAN13_SCAN_TYPE),
			_uA("aztec", "pdf417", "datamatrix") to (HmsScan.AZTEC_SCAN_TYPE or HmsScan.PDF417_SCAN_TYPE or HmsScan.DATAMATRIX_SCAN_TYPE),
		)
		for ((types, mask) in cases) {
			scan(types)
			assertEquals(types.toString(), mask, startedMask())
			// Consumes this scanner so the next iteration's peek sees the new one.
			shadowOf(activity).nextStartedActivityForResult
		}
	}

	@Test
	fun failuresBeforeTheScannerStartsNone() {
		scan(_uA("qrCode"))
		// Nothing is held, so camera and media are both asked for, and refusing them gives the
		// storage message.
		assertEquals(listOf(CAMERA, READ_MEDIA_IMAGES), answer(PERMISSION_DENIED, PERMISSION_DENIED))
		scan(_uA("qrCode"), onlyFromCamera = true)
		// With onlyFromCamera only CAMERA is asked for, yet the refusal message is the same.
		assertEquals(listOf(CAMERA), answer(PERMISSION_DENIED))
		UTSAndroid.uniActivity = null
		scan(_uA("qrCode"))
		// generateSequence drains every started activity until null, proving no scanner with
		// request code 100 was started.
		assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }.none { it.requestCode == 100 })
		val refused = listOf("fail 用户拒绝了存储权限", "complete 用户拒绝了存储权限")
		assertEquals(refused + refused + listOf("fail 权限错误", "complete 权限错误"), calls)
	}

	@Test
	fun scannerAnswersOtherThanARead() {
		hold(CAMERA, READ_MEDIA_IMAGES)
		scan(_uA("qrCode"))
		// A cancelled scanner is reported as a cancel even though its result carries a read.
		reply(Activity.RESULT_CANCELED, scanned(0, HmsScan("cancelled", HmsScan.QRCODE_SCAN_TYPE)))
		scan(_uA("qrCode"))
		// Two reads in one window: only the last, an EAN-13, is reported, named ean13.
		reply(Activity.RESULT_OK, scanned(0, HmsScan("first", HmsScan.QRCODE_SCAN_TYPE)), scanned(0, HmsScan("last", HmsScan.EAN13_SCAN_TYPE)))
		scan(_uA("qrCode"))
		// RESULT_OK without an HmsScan fails with 无效返回.
		reply(Activity.RESULT_OK, scanned(0, null))
		scan(_uA("qrCode"))
		reply(Activity.RESULT_OK, scanned(2, null))
		// SCAN_RESULT_CODE 2 without a read makes the manager request MANAGE_EXTERNAL_STORAGE and
		// fail with the no-file message.
		assertEquals(listOf(MANAGE_EXTERNAL_STORAGE), answer(PERMISSION_DENIED))
		val noFile = "无文件权限，请求文件权限"
		assertEquals(
			listOf("fail 用户取消了扫码", "complete 用户取消了扫码", "success last ean13", "complete ok", "fail 无效返回", "complete 无效返回", "fail $noFile", "complete $noFile"),
			calls
		)
	}
}
