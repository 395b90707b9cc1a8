// Stand-in for the platform's UI DSL collapsible group: expanding shows the group's content, collapsing hides it.
package com.intellij.ui.dsl.builder

import java.awt.GridBagConstraints
import javax.swing.JPanel

internal class CollapsibleRowImpl(panel: PanelImpl, box: JPanel, constraints: GridBagConstraints, private val content: JPanel) :
  RowImpl(panel, box, constraints), CollapsibleRow {
  override var expanded: Boolean
    get() = content.isVisible
    set(value) {
      content.isVisible = value
    }
}
