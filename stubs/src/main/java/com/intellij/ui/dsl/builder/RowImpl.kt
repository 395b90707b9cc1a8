// Stand-in for the platform's UI DSL row builder: cells are added left to right to the row's line.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer

internal open class RowImpl(private val panel: PanelImpl, private val line: JPanel, private val constraints: GridBagConstraints) : Row {
  private fun <T : JComponent> add(component: T, view: JComponent): Cell<T> {
    val cell = CellImpl(panel.root, component, view)
    line.add(cell.wrapper)
    return cell
  }

  override fun <T : JComponent> cell(component: T): Cell<T> = add(component, component)

  override fun <T : JComponent> scrollCell(component: T): Cell<T> = add(component, JScrollPane(component))

  override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  override fun textField(): Cell<JBTextField> = cell(JBTextField())

  /** The browse button picks a file whose path goes into the field. */
  override fun textFieldWithBrowseButton(): Cell<TextFieldWithBrowseButton> =
    cell(TextFieldWithBrowseButton().apply {
      addBrowseFolderListener(null, FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor())
    })

  override fun radioButton(text: String, value: Any?): Cell<JBRadioButton> {
    val button = JBRadioButton(text)
    panel.buttons?.add(button, value)
    return cell(button)
  }

  override fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> =
    comboBox(DefaultComboBoxModel<T>().apply { items.forEach { addElement(it) } }, renderer)

  override fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> =
    cell(ComboBox(model).apply { if (renderer != null) this.renderer = renderer })

  override fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  override fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { action(it) } })

  override fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text) { action(it) })

  /**
   * A plain label here; the platform shows a comment in smaller, muted text.
   */
  override fun comment(text: String): Cell<JLabel> = cell(JLabel(text))

  override fun text(text: String): Cell<javax.swing.JEditorPane> =
    cell(javax.swing.JEditorPane("text/html", text).apply { isEditable = false; isOpaque = false })

  override fun bottomGap(gap: BottomGap): Row {
    line.border = BorderFactory.createCompoundBorder(line.border, BorderFactory.createEmptyBorder(0, 0, gap.size, 0))
    return this
  }

  override fun visible(isVisible: Boolean): Row {
    line.isVisible = isVisible
    return this
  }

  override fun visibleIf(predicate: ComponentPredicate): Row {
    predicate.addListener { visible(it) }
    return visible(predicate())
  }

  override fun <T> segmentedButton(items: Collection<T>, renderer: SegmentedButton.ItemPresentation.(T) -> Unit): SegmentedButton<T> {
    val button = SegmentedButton(items, renderer)
    cell(button.component)
    return button
  }

  override fun resizableRow(): Row {
    constraints.weighty = 1.0
    constraints.fill = GridBagConstraints.BOTH
    (line.parent?.layout as? GridBagLayout)?.setConstraints(line, constraints)
    return this
  }
}
