// Stand-in for the platform's ToolWindow: a side window of the project frame with an id, visibility and a content panel.
package com.intellij.openapi.wm

import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val isVisible: Boolean
  val component: JComponent

  fun show()

  fun hide()
}
