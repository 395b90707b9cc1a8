// Stand-in for the platform's ToolWindowFactory: fills a tool window with its content when it is first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindowFactory {
  /** Whether the project gets this tool window at all. */
  suspend fun isApplicableAsync(project: Project): Boolean = true

  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
