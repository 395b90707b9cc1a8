/*
 * Provides a control-flow viewer tool window, available only in internal-mode PhpStorm, bound to
 * the text editor selected when its content is created.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.util.PlatformUtils

internal class PhpControlFlowViewerToolWindowFactory : ToolWindowFactory {

    override suspend fun isApplicableAsync(project: Project): Boolean {
        // Both internal mode and PhpStorm are required.
        return ApplicationManager.getApplication().isInternal && PlatformUtils.isPhpStorm()
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val contentManager = toolWindow.contentManager
        // With no selected text editor, the tool window is left without content.
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
        val phpControlFlowViewer = PhpControlFlowViewer(project, editor, toolWindow)
        val content = contentManager.factory.createContent(phpControlFlowViewer.getContent(), null, false)
        // The viewer is disposed together with this content.
        content.setDisposer(phpControlFlowViewer)
        contentManager.addContent(content)
    }
}
