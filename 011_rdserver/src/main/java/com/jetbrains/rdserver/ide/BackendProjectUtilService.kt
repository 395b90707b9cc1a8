/*
 * Routes project-window focus requests: nothing happens when host flags are present, local or
 * sessionless callers get the default behavior, and remote clients are asked over the protocol to
 * focus their own window.
 */
package com.jetbrains.rdserver.ide

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.ProjectUtilService
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rdserver.core.protocolModel

class BackendProjectUtilService(project: Project) : ProjectUtilService(project) {

  override fun focusProjectWindow(stealFocusIfAppInactive: Boolean) {
    val flags = BackendHostIdeInfoApi.getFlags();
    val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.current)
    // Any flags returned by the host API suppress focusing
    if (flags != null) return
    if (projectSession == null || projectSession.isLocal) {
      super.focusProjectWindow(stealFocusIfAppInactive)
      return
    }

    // Remote client: the steal-focus choice is passed through unchanged for the client to apply.
    projectSession.protocolModel.projectViewModel.focusProjectWindow.fire(stealFocusIfAppInactive)
  }
}
