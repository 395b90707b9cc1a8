// Stand-in for the platform's ToolWindowManagerListener: told on the project's message bus when a tool window is shown.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  /** A tool window of the manager was shown or hidden. */
  fun stateChanged(toolWindowManager: com.intellij.openapi.wm.ToolWindowManager) {}

  companion object {
    @JvmField
    val TOPIC: Topic<ToolWindowManagerListener> = Topic("tool window events", ToolWindowManagerListener::class.java)
  }
}
