/*
 * At project startup, only guest frontend processes register the Code With Me tool window from the
 * shared factory task; every other process returns before touching the tool window manager.
 */
package com.intellij.cwm.frontend.toolwindow

import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.frontend.split.FrontendProcessInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThinClientCodeWithMeToolWindowStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (!FrontendProcessInfo.isGuest) return

    // registers the Code With Me tool window on the guest and keeps it hidden
    withContext(Dispatchers.EDT) {
      // hide() acts on the ToolWindow that registerToolWindow returns, so it runs right after
      // registration, inside the same EDT block.
      ToolWindowManager.getInstance(project).registerToolWindow(CodeWithMeToolWindowFactory.toolWindowTask).hide()
    }
  }
}
