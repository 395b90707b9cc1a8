// Stand-in for the platform's UI DSL row: the components of one line of a panel, left to right.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.ComboBoxModel
import javax.swing.JLabel
import javax.swing.ListCellRenderer

interface Row {
  fun <T : JComponent> cell(component: T): Cell<T>

  fun <T : JComponent> scrollCell(component: T): Cell<T>

  fun checkBox(text: String): Cell<JBCheckBox>

  fun textField(): Cell<JBTextField>

  fun textFieldWithBrowseButton(): Cell<TextFieldWithBrowseButton>

  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton>

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>

  fun label(text: String): Cell<JLabel>

  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton>

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink>

  fun comment(text: String): Cell<JLabel>

  /** A text of HTML, shown as it is. */
  fun text(text: String): Cell<javax.swing.JEditorPane>

  fun resizableRow(): Row

  fun bottomGap(gap: BottomGap): Row

  fun visible(isVisible: Boolean): Row

  /** Shows the row while the predicate holds. */
  fun visibleIf(predicate: ComponentPredicate): Row

  /** Buttons of which one is selected at a time, one for each item, each presented as the renderer says. */
  fun <T> segmentedButton(items: Collection<T>, renderer: SegmentedButton.ItemPresentation.(T) -> Unit): SegmentedButton<T>
}
