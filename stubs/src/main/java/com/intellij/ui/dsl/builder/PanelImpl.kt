// Stand-in for the platform's UI DSL panel builder: each row is a line of its own in a grid-bag column.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

internal class PanelImpl(val root: DialogPanel, private val container: JPanel, val buttons: ButtonsGroupImpl?) : Panel {
  private var rows = 0

  private fun addRow(component: JComponent): GridBagConstraints {
    val constraints = GridBagConstraints().apply {
      gridx = 0
      gridy = rows++
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
      anchor = GridBagConstraints.NORTHWEST
    }
    container.add(component, constraints)
    return constraints
  }

  override fun row(label: String?, init: Row.() -> Unit): Row = row(label?.let { JLabel(it) }, init)

  /**
   * Here the label and cells sit in the row's own line, so labels of different rows do not line up
   * in one column as they do in the platform's grid.
   */
  override fun row(label: JLabel?, init: Row.() -> Unit): Row {
    val line = JPanel()
    line.layout = BoxLayout(line, BoxLayout.X_AXIS)
    if (label != null) line.add(label)
    val row = RowImpl(this, line, addRow(line))
    row.init()
    return row
  }

  override fun group(title: String?, init: Panel.() -> Unit): Row {
    val box = JPanel(GridBagLayout())
    if (title != null) box.border = BorderFactory.createTitledBorder(title)
    PanelImpl(root, box, buttons).init()
    return RowImpl(this, box, addRow(box))
  }

  override fun rowsRange(init: Panel.() -> Unit): RowsRange {
    val box = JPanel(GridBagLayout())
    PanelImpl(root, box, buttons).init()
    addRow(box)
    return RowsRangeImpl(box)
  }

  override fun collapsibleGroup(title: String, indent: Boolean, init: Panel.() -> Unit): CollapsibleRow {
    val box = JPanel(BorderLayout())
    val content = JPanel(GridBagLayout())
    if (indent) content.border = BorderFactory.createEmptyBorder(0, 20, 0, 0)
    PanelImpl(root, content, buttons).init()
    val row = CollapsibleRowImpl(this, box, addRow(box), content)
    val header = JLabel(title)
    header.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        row.expanded = !row.expanded
      }
    })
    box.add(header, BorderLayout.NORTH)
    box.add(content, BorderLayout.CENTER)
    row.expanded = false
    return row
  }

  override fun buttonsGroup(title: String?, indent: Boolean, init: Panel.() -> Unit): ButtonsGroup {
    val box = JPanel(GridBagLayout())
    if (title != null) box.border = BorderFactory.createTitledBorder(title)
    if (indent) box.border = BorderFactory.createCompoundBorder(box.border, BorderFactory.createEmptyBorder(0, 20, 0, 0))
    val group = ButtonsGroupImpl(root)
    PanelImpl(root, box, group).init()
    addRow(box)
    return group
  }
}
