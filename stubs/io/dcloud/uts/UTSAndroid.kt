// Stand-in for the uni-app runtime's UTSAndroid and its host activity: the app context and
// activity, activity-result listeners and system permission requests, as this plug-in calls them.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

typealias PermissionCallback = (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit

object UTSAndroid {
	var appContext: Context? = null
	var uniActivity: Activity? = null
	private val resultListeners = mutableListOf<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()
	private val permissionRequests = mutableMapOf<Int, Pair<PermissionCallback, PermissionCallback>>()
	private var lastRequestCode = 1000

	fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		resultListeners.add(callback)
	}

	fun offAppActivityResult() = resultListeners.clear()

	fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
		permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

	/** grant(allGranted, granted) when at least one is granted, else deny(false, granted). */
	fun requestSystemPermission(activity: Activity, permissions: UTSArray<String>, grant: PermissionCallback, deny: PermissionCallback) {
		val requestCode = ++lastRequestCode
		permissionRequests[requestCode] = grant to deny
		activity.requestPermissions(permissions.toTypedArray(), requestCode)
	}

	internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
		resultListeners.toList().forEach { it(requestCode, resultCode, data) }

	internal fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		val (grant, deny) = permissionRequests.remove(requestCode) ?: return
		val granted = UTSArray<String>()
		permissions.forEachIndexed { i, p -> if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.push(p) }
		// deny always gets false as its first argument in this stub, whereas in the uni-app
		// runtime that argument tells whether the user chose not to be asked again.
		if (granted.isEmpty()) deny(false, granted) else grant(granted.size == permissions.size, granted)
	}
}

/** The runtime's activity that hosts the plug-in's pages and hands it results. */
open class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.uniActivity = this
		UTSAndroid.appContext = applicationContext
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.onActivityResult(requestCode, resultCode, data)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
		UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
