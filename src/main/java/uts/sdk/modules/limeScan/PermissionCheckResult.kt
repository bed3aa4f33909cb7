package uts.sdk.modules.limeScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 权限检查的详细结果
class PermissionCheckResult(
	@JsonNotNull
	var allGranted: Boolean = false,
	@JsonNotNull
	var grantedPermissions: UTSArray<String>,
	@JsonNotNull
	var deniedPermissions: UTSArray<String>,
) : UTSObject() {}
