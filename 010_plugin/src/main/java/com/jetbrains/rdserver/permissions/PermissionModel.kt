package com.jetbrains.rdserver.permissions

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode

/** What a guest may do in the host's project: the access level, and files that stay hidden from the guest. */
data class PermissionModel(val mode: PermissionsMode, val excludedFiles: List<String>)
