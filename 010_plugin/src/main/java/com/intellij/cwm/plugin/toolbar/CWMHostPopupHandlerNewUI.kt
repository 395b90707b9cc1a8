package com.intellij.cwm.plugin.toolbar

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel

/** The host's session popup (new UI): turns what the host picks into permissions. */
object CWMHostPopupHandlerNewUI {
  /** The permissions of a predefined mode, keeping the excluded files; null for the custom mode, which the host sets up by hand. */
  fun toModel(mode: PermissionsMode, excludedFiles: List<String>): PermissionModel? =
    if (mode == PermissionsMode.CUSTOM) null else PermissionModel(mode, excludedFiles)
}
