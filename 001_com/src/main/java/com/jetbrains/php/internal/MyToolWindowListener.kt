/*
 * Keeps the viewer's open or closed state in step with the tool window's visibility. On every tool
 * window state change, it looks the window up again by id and calls openToolWindow or
 * closeToolWindow only when isOpen disagrees with the visibility.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

internal class MyToolWindowListener(private val toolWindow: ToolWindow, val project: Project, private val phpControlFlowViewer: PhpControlFlowViewer) :
    ToolWindowManagerListener {
    override fun stateChanged(toolWindowManager: ToolWindowManager) {
        // Stops here if no tool window with this id is registered for the project.
        val window = ToolWindowManager.getInstance(project).getToolWindow(toolWindow.id) ?: return
        // Repeated state events that leave visibility unchanged make no call.
        if (phpControlFlowViewer.isOpen && !window.isVisible) {
            phpControlFlowViewer.closeToolWindow()
        }
        if (!phpControlFlowViewer.isOpen && window.isVisible) {
            phpControlFlowViewer.openToolWindow()
        }
    }
}
