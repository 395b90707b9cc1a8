package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar

/**
 * The status bar that an action of a client gets on the backend: the backend shows no frame of its own, so it stands for the
 * client's status bar of [project], with the file [editor] it belonged to (none for the project's own).
 */
class BackendMockStatusBar(val project: Project, val editor: FileEditor?) : StatusBar
