/*
 * Asks the host, in a modal option dialog, for a new access level for one guest session and stores
 * it through the project's permission manager. The choices are all PermissionsMode entries except
 * CUSTOM, with the session's current mode preselected. The excluded files are carried over
 * unchanged.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/** Lets the host set a guest's access level by hand; nothing is shown where there is no screen. */
class CustomPermissionsDialog(private val project: Project, private val session: ClientProjectSession) {
  fun show() {
    if (GraphicsEnvironment.isHeadless()) return
    val manager = CwmSharedPermissionManager.getInstance(project)
    val current = manager.getClientPermissionModel(session)
    val modes = PermissionsMode.entries.filter { it != PermissionsMode.CUSTOM }.toTypedArray()
    // Cancelling gives null, so the elvis return leaves the stored model as it was.
    val chosen = JOptionPane.showInputDialog(null, "Access of ${session.clientId.value}", "Permissions",
                                             JOptionPane.PLAIN_MESSAGE, null, modes, current.mode) as PermissionsMode? ?: return
    manager.applyClientPermissionModel(session, PermissionModel(chosen, current.excludedFiles))
  }
}
