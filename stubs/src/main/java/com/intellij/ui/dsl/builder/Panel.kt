// Stand-in for the platform's UI DSL panel: rows top to bottom; panel { } builds a DialogPanel from them.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagLayout
import javax.swing.JLabel

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row

  fun row(label: JLabel?, init: Row.() -> Unit): Row

  fun group(title: String? = null, init: Panel.() -> Unit): Row

  fun rowsRange(init: Panel.() -> Unit): RowsRange

  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): CollapsibleRow

  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(GridBagLayout())
  PanelImpl(dialogPanel, dialogPanel, null).init()
  return dialogPanel
}
