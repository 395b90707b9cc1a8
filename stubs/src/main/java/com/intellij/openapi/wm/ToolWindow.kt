// Stand-in for the platform's ToolWindow: a side window of the project frame with an id, visibility and a content panel.
package com.intellij.openapi.wm

import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val isVisible: Boolean
  val component: JComponent

  /** The window's contents, once they have been made (when it was first shown). */
  val contentManagerIfCreated: ContentManager?

  /** The window's contents (made when it is first shown, as the factory fills it). */
  val contentManager: ContentManager
    get() = contentManagerIfCreated ?: throw IllegalStateException("The content of tool window $id is not made yet")

  /** Disposed when the tool window goes away (what lives as long as the window is registered to it). */
  val disposable: com.intellij.openapi.Disposable

  fun show()

  fun hide()

  companion object {
    /** User data of a tab: whether the tab shows its icon. */
    @JvmField
    val SHOW_CONTENT_ICON: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("ContentIcon")
  }
}
