/*
 * Maps short permission names to Android permission strings and requests the missing ones through
 * UTSAndroid, returning promises. getRequiredPermissions does the mapping and picks the read and
 * write permissions by the device's SDK level. checkSelfPermission resolves a single Boolean,
 * while checkPermissionDetail resolves the granted and denied lists. The target SDK version is
 * read once, cached in the companion object and used only for logging.
 */
package uts.sdk.modules.limeScan

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toString
import io.dcloud.uts._uA

class PermissionHelper {
	companion object {
		/**
		 * 获取targetSdkVersion
		 */
		private var targetSdkVersion: Number? = null

		/**
		 * Reads the target SDK from the package info on the first call and caches it; a failure or
		 * missing application info caches 0, so later calls do not retry.
		 */
		private fun getTargetSdkVersion(): Number {
			if (targetSdkVersion == null) {
				try {
					val packageManager = UTSAndroid.appContext!!.packageManager
					val packageInfo = packageManager.getPackageInfo(
						UTSAndroid.appContext!!.packageName,
						0
					)
					@Suppress("DEPRECATION")
					val applicationInfo = packageInfo.applicationInfo
					targetSdkVersion = applicationInfo?.targetSdkVersion ?: 0
				} catch (e: Throwable) {
					console.error("获取 targetSdkVersion 失败:", e.message)
					targetSdkVersion = 0
				}
			}
			return targetSdkVersion ?: 0
		}

		/**
		 * 获取适合的媒体权限
		 */
		fun getMediaReadPermission(): String {
			val sdkVersion =
				android.os.Build.VERSION.SDK_INT
			// This value is only logged; the choice below depends on SDK_INT alone, so SDK_INT 34
			// gives READ_MEDIA_IMAGES whatever the target SDK is.
			val targetSdk = getTargetSdkVersion()
			console.log(
				"SDK版本: ${sdkVersion}, targetSdk: ${targetSdk.toString(10)}"
			)
			// 设备是Android 13+ 时使用新权限
			return if (sdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
				"android.permission.READ_MEDIA_IMAGES" // 对应 Manifest.permission.READ_MEDIA_IMAGES
			} else {
				"android.permission.READ_EXTERNAL_STORAGE" // 对应 Manifest.permission.READ_EXTERNAL_STORAGE
			}
		}
		/**
		 * 获取适合的存储写入权限
		 */
		fun getStorageWritePermission(): String {
			val sdkVersion = android.os.Build.VERSION.SDK_INT
			console.log("SDK版本: ${sdkVersion}")
			return if (sdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
				"android.permission.MANAGE_EXTERNAL_STORAGE" // 对应 MANAGE_EXTERNAL_STORAGE
			} else {
				"android.permission.WRITE_EXTERNAL_STORAGE" // 对应 Manifest.permission.WRITE_EXTERNAL_STORAGE
			}
		}
		/**
		 * 获取权限列表
		 */
		fun getRequiredPermissions(types: UTSArray<String>): UTSArray<String> {
			var permissions = UTSArray<String>()
			// Both media and storage_read give the read permission, so distinct() keeps one copy;
			// for example, ["camera", "media", "storage_read"] on SDK 34 yields [CAMERA,
			// READ_MEDIA_IMAGES].
			types.map(fun(p): String {
				if(p == "camera"){
					return "android.permission.CAMERA"
				}
				if(p == "media"){
					return getMediaReadPermission()
				}
				if(p == "photo"){
					// Unlike media, photo gives READ_MEDIA_IMAGES on every SDK level.
					return "android.permission.READ_MEDIA_IMAGES"
				}
				if(p == "storage"){
					return getStorageWritePermission()
				}
				if(p == "storage_read"){
					return getMediaReadPermission()
				}
				if(p == "storage_write"){
					return getStorageWritePermission()
				}
				return ""
			}).distinct().forEach(fun(p): Unit {
				permissions.push(p)
			})
			console.log("permissions", permissions.length);
			return permissions
		}
		/**
		 * 统一的权限检查方法
		 */
		fun checkSelfPermission(types: UTSArray<String>): UTSPromise<Boolean> {
			// Logs the debug block on every check, which also reads and caches the target SDK.
			debugInfo()
			val permissions = getRequiredPermissions(types)
			console.log("申请了这些权限", permissions)
			return UTSPromise<Boolean>(fun(resolve: (param1: Boolean) -> Unit, reject: (error: Any) -> Unit ){
				// 检查系统权限
				if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.uniActivity!!, permissions)) {
					resolve(true)
				} else {
					// 使用便捷方法请求权限
					UTSAndroid.requestSystemPermission(
						UTSAndroid.uniActivity!!,
						permissions,
						fun(granted: Boolean, grantedList: UTSArray<String>) {
							resolve(granted)
						},
						fun(doNotAskAgain: Boolean, grantedList: UTSArray<String>) {
							// A denial resolves false instead of rejecting, so LScanManager
							// handles refusal in its then branch, not its catch.
							resolve(false)
						}
					)
				}
			})
		}
		/**
		 * 权限检查方法，返回详细结果
		 */
		fun checkPermissionDetail(types: UTSArray<String>): UTSPromise<PermissionCheckResult> {
			// Uses the same mapping as checkSelfPermission but writes no debug log.
			val permissions = getRequiredPermissions(types)

			return UTSPromise<PermissionCheckResult>(fun(resolve: (param1: PermissionCheckResult) -> Unit, reject: (error: Any) -> Unit) {
				if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.uniActivity!!, permissions)) {
					// When everything is already granted, the full list is reported as granted and
					// the denied list is empty.
					resolve(
						PermissionCheckResult(
							true,
							permissions,
							UTSArray<String>()
						)
					)
				} else {
					UTSAndroid.requestSystemPermission(
						UTSAndroid.uniActivity!!,
						permissions,
						fun(granted: Boolean, grantedPermissions: UTSArray<String>) {
							// The denied list holds each requested permission missing from the
							// granted list; requesting [CAMERA, READ_MEDIA_IMAGES] with only
							// CAMERA granted gives [READ_MEDIA_IMAGES].
							val denied = permissions.filter { it -> !grantedPermissions.includes(it) }
							resolve(
								PermissionCheckResult(
									granted,
									grantedPermissions,
									denied
								)
							)
						},
						fun(doNotAskAgain: Boolean, grantedPermissions: UTSArray<String>) {
							// Nothing was granted as a whole, so allGranted is false.
							val deniedPerms = permissions.filter { it -> !grantedPermissions.includes(it) }
							resolve(
								PermissionCheckResult(
									false,
									grantedPermissions,
									deniedPerms
								)
							)
						}
					)
				}
			})
		}
		/**
		 * 单独的摄像头权限检查
		 */
		fun checkCameraPermission(): UTSPromise<Boolean> {
			return PermissionHelper.checkSelfPermission(_uA("camera"))
		}
		/**
		 * 存储读取权限（用于选择图片）
		 */
		fun checkPhotoPermissions(): UTSPromise<Boolean> {
			return PermissionHelper.checkSelfPermission(_uA("photo"))
		}
		/**
		 * 存储写入权限（用于保存文件）
		 */
		fun checkStoragePermission(): UTSPromise<Boolean> {
			// Goes through getStorageWritePermission, so on API 33 and later this requests
			// MANAGE_EXTERNAL_STORAGE.
			return PermissionHelper.checkSelfPermission(_uA("storage"))
		}
		/**
		 * 检查并记录当前权限状态（用于调试）
		 */
		fun debugInfo() {
			console.log("=== 权限调试信息 ===")
			console.log("Android版本: ${android.os.Build.VERSION.RELEASE}")
			console.log("TIRAMISU: ${android.os.Build.VERSION_CODES.TIRAMISU}")
			console.log("SDK_INT: ${android.os.Build.VERSION.SDK_INT}")
			console.log("targetSdkVersion: ${getTargetSdkVersion().toString(10)}")
			// getMediaReadPermission logs its own SDK line, so that line also appears inside this
			// block.
			console.log("媒体读取权限: ${getMediaReadPermission()}")
			console.log("====================")
		}
	}
}
