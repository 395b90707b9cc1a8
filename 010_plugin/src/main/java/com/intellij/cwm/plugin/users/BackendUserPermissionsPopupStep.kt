/*
 * Builds the list popup step where the host picks a permissions mode for one client project
 * session. Choosing a mode turns it into a permission model that keeps the current excluded files
 * and applies it through the shared permission manager. Having no mode opens the custom
 * permissions dialog instead.
 */
package com.intellij.cwm.plugin.users

import com.intellij.cwm.plugin.permissions.CustomPermissionsDialog
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.popup.ClosableByLeftArrow
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import kotlin.enums.EnumEntries

/**
 * Implementing ClosableByLeftArrow lets the left arrow key close this step when it is shown as a
 * submenu.
 */
class BackendUserPermissionsPopupStep(
  private val currentPermissions: PermissionModel,
  private val project: Project,
  private val session: ClientProjectSession,
  private val event: AnActionEvent,
  title: String,
  items: EnumEntries<PermissionsMode>,
) : BaseListPopupStep<PermissionsMode>(title, items), ClosableByLeftArrow {

  override fun onChosen(selectedValue: PermissionsMode?, finalChoice: Boolean): PopupStep<*>? {
    // A null selection yields no model, which routes to the custom dialog below; excluded files
    // carry over from the current permissions.
    val newModel = selectedValue?.let { CWMHostPopupHandlerNewUI.toModel(it, currentPermissions.excludedFiles) }

    if (newModel != null) {
      CwmSharedPermissionManager.getInstance(project).applyClientPermissionModel(session, newModel)
    } else {
      // No predefined mode selected: let the user configure permissions manually
      CustomPermissionsDialog(project, session).show()
      ActionManager.getInstance().getAction("")!!.actionPerformed(event)
    }

    // The base implementation returns the final choice, so the popup closes after either branch.
    return super.onChosen(selectedValue, finalChoice)
  }
}
