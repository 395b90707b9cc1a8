/*
 * Builds the pair-programming tool window as a list of the names of the project's connectable
 * users, and offers the task that registers it under ID.
 */
package com.intellij.cwm.plugin.common.toolWindow

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import javax.swing.JList

/** The pair-programming tool window: lists the users of the session. */
class CodeWithMeToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Without the service the list is empty. The names are read once, when the content is created,
    // so users who join later are not shown.
    val users = project.getService(UserManager::class.java)?.connectableUsers?.values?.map { it.user.name } ?: emptyList()
    toolWindow.component.add(JList(users.toTypedArray()))
  }

  companion object {
    /**
     * The tool window's id, which toolWindowTask registers it under.
     */
    const val ID: String = "CodeWithMe"

    /** What registering the tool window takes. */
    val toolWindowTask: RegisterToolWindowTask get() = RegisterToolWindowTask(ID, CodeWithMeToolWindowFactory(), canCloseContent = false)
  }
}
