// Stand-in for the platform's ProjectUtilService: brings a project's window to the front (the Swing window that shows
// the project, where there is one).
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import java.awt.Window

open class ProjectUtilService(val project: Project) {
  open fun focusProjectWindow(stealFocusIfAppInactive: Boolean) {
    Window.getWindows().firstOrNull { it.isShowing && it.name == project.name }?.toFront()
  }
}
