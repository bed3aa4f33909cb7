/*
 * Runs an HMS code scan and reports the outcome through the options' success, fail and complete
 * callbacks. scanCode first registers an activity-result listener. It then checks permissions
 * through PermissionHelper, turns the scanType names into numeric HMS types and starts the scan
 * screen. The listener handles the returned intent after a short delay and removes itself, and
 * each early exit also removes it. Every outcome reported here calls success or fail first and
 * complete after it.
 */
package uts.sdk.modules.limeScan

import android.app.Activity
import android.content.Intent
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.setTimeout
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts._uA

class LScanManager : HMScanManager {
	/**
	 * When non-null, this is used as the starting builder for the scan options instead of a fresh
	 * Creator.
	 */
	private var creator: HmsScanAnalyzerOptions.Creator? = null
	private var timer: Number = -1
	private var REQUEST_CODE_SCAN: Number = 18;
	override fun scanCode(options: ScanCodeOption) {
		try {
			// The listener is registered before the permission check and the scan start, so the
			// scan screen's result is caught when the activity returns.
			UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, data: Intent?){
				clearTimeout(timer)
				// The previous timer is cancelled and a new one is set with a 50 ms delay, so if
				// several results arrive within that window only the last one is handled.
				timer = setTimeout(
					fun() {
						// The listener is removed before any callback runs, so a later activity
						// result does not repeat this scan's callbacks.
						UTSAndroid.offAppActivityResult()
						// A result that is not RESULT_OK, or that has null data, means the scan was
						// closed without a result, and reports fail then complete.
						if (resultCode == Activity.RESULT_OK && data != null) {
							// getIntExtra falls back to 0 when the extra is absent, so a missing
							// code is handled as success.
							val errorCode = data.getIntExtra("SCAN_RESULT_CODE", 0)
							/*
			    			* {errorCode=0} 扫描成功
							* {errorCode=2} 没有文件权限
							* */
							// 判断errorCode是否为0（成功），是则解析SCAN_RESULT以获取HmsScan类型结果。HmsScan为定义扫描成功返回的数据。
							if (errorCode == 0) {
								val hmsScan = data.getParcelableExtra<HmsScan>("SCAN_RESULT")
								if(hmsScan != null){
									// Looks up the type name for the numeric scan type that HMS
									// reported, using reverseScanTypeMap.
									val type = reverseScanTypeMap.get(hmsScan.getScanType()) as String
									// 成功
									val result = ScanCodeSuccessCallbackResultImpl(
										hmsScan.originalValue,
										type
									)
									// 成功回调
									options.success?.invoke(result)
									// complete回调
									options.complete?.invoke(GeneralCallbackResultImpl("ok"))
								} else{
									// 失败回调
									options.fail?.invoke(GeneralCallbackResultImpl("无效返回"))
									// complete回调
									options.complete?.invoke(GeneralCallbackResultImpl("无效返回"))
								}
							}
							// 当errorCode值为2时，请求存储权限
							if (errorCode == 2) {
								PermissionHelper.checkSelfPermission(_uA("storage"))
								options.fail?.invoke(GeneralCallbackResultImpl("无文件权限，请求文件权限"))
								// complete回调
								options.complete?.invoke(GeneralCallbackResultImpl("无文件权限，请求文件权限"))
							}
						} else {
							options.fail?.invoke(GeneralCallbackResultImpl("用户取消了扫码"))
							options.complete?.invoke(GeneralCallbackResultImpl("用户取消了扫码"))
						}
					},
					50
				)
			})
			// With onlyFromCamera true, only camera permission is requested; otherwise the read
			// permission that PermissionHelper picks for storage_read is added.
			PermissionHelper.checkSelfPermission(
				if (options.onlyFromCamera ?: false) _uA("camera") else _uA("camera", "storage_read")
			).then(
				fun(authStatus: Boolean) {
					if (authStatus) {
						// This is a set, so a type requested twice, such as "barCode" together
						// with "code128", reaches HMS only once, and insertion order is kept.
						val types = mutableSetOf<Number>()
						val receivedValues = UTSArray<Number>()
						options.scanType?.forEach(fun(type: String){
							// "barCode" expands to the nine listed barcode names, and each is
							// added only if scanTypeMap has it.
							if(type == "barCode"){
								// 条形码类型
								val barCodeTypes = _uA(
									"code128","code39","code93","codabar","ean13","ean8","itf","upcA","upcE",
								)
								barCodeTypes.forEach(fun(type: String){
									if(scanTypeMap.has(type)){
										types.add(scanTypeMap.get(type)!!)
									}
								})
							// 其他类型
							}else if(scanTypeMap.has(type)) {
								types.add(scanTypeMap.get(type)!!)
							}
						})
						// 遍历并将结果存入新的数组
						for(type in types){
							receivedValues.push(type.toInt())
						}
						if(options.scanMode == "defaultMode" || options.scanMode == null){
							// 当前创建选项中的数据
							var builder: HmsScanAnalyzerOptions.Creator
							if(creator != null){
								builder = creator!!
							}else{
								builder = HmsScanAnalyzerOptions.Creator()
							}
							// The collected types are passed explicitly; none uses the constant 8191
							// (all types) instead.
							if(numberEquals(receivedValues.length, 1)){
								// 取第一个作为主类型
								builder = builder.setHmsScanTypes(receivedValues[0].toInt())
							}else if(numberEquals(receivedValues.length, 2)){
								builder = builder.setHmsScanTypes(
									receivedValues[0].toInt(),
									receivedValues[1].toInt()
								)
							}else if(numberEquals(receivedValues.length, 3)){
								builder = builder.setHmsScanTypes(
									receivedValues[0].toInt(),
									receivedValues[1].toInt(),
									receivedValues[2].toInt()
								)
							}else if(receivedValues.length.toInt() > 3){
								// setHmsScanTypes takes a first type plus a vararg rest; for four
								// types [a, b, c, d], this passes a and spreads [b, c, d].
								builder = builder.setHmsScanTypes(receivedValues[0].toInt(), *receivedValues.drop(1).map { it.toInt() }.toIntArray())
							}else{
								// Reached when scanType is null or none of its names is found in
								// scanTypeMap.
								builder = builder.setHmsScanTypes(8191)
							}
							// 创建参数
							val scanOptions = builder.setErrorCheck(true).setViewType(0).create()
							// 设置扫描参数，定制化扫码界面
							ScanUtil.startScan(UTSAndroid.uniActivity!!, 100, scanOptions)
						}else if(options.scanMode == "multiProcessorMode"){
							// 多个识别（待开发）
						}
					} else {
						UTSAndroid.offAppActivityResult()
						options.fail?.invoke(GeneralCallbackResultImpl("用户拒绝了存储权限"))
						// complete回调
						options.complete?.invoke(GeneralCallbackResultImpl("用户拒绝了存储权限"))
						console.log("用户拒绝了存储权限")
					}
				}
			).`catch`(
				fun(error: Any?) {
					val err = error as Exception
					// A rejected permission promise also removes the listener and reports the
					// error message, or a default text when the message is null.
					UTSAndroid.offAppActivityResult()
					// 失败回调
					options.fail?.invoke(GeneralCallbackResultImpl(err.message ?: "权限错误"))
					// complete回调
					options.complete?.invoke(GeneralCallbackResultImpl(err.message ?: "权限错误"))
				}
			)
		} catch (e: Throwable) {
			// Handles exceptions thrown during setup and reports the exception message or, when
			// that is null, its string form.
			UTSAndroid.offAppActivityResult()
			// 失败回调
			options.fail?.invoke(GeneralCallbackResultImpl(e.message ?: e.toString()))
			// complete回调
			options.complete?.invoke(GeneralCallbackResultImpl(e.message ?: e.toString()))
		}
	}
}
