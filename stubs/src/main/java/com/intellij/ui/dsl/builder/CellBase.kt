// Stand-in for the platform's UI DSL cell base: what every cell offers besides its component (see Cell).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

interface CellBase<T : JComponent> {
  fun applyToComponent(task: T.() -> Unit): Cell<T>

  fun align(align: Align): Cell<T>

  fun label(text: String, position: LabelPosition): Cell<T>

  fun resizableColumn(): Cell<T>

  /** Shows or hides the cell (its component with its label). */
  fun visible(isVisible: Boolean): Cell<T>

  fun focused(): Cell<T>

  fun onApply(callback: () -> Unit): Cell<T>

  fun onReset(callback: () -> Unit): Cell<T>

  fun onIsModified(callback: () -> Boolean): Cell<T>

  /** Shows the cell while the property holds true. */
  fun visibleIf(property: ObservableProperty<Boolean>): Cell<T>

  /** Hands the requestor a callback that runs the panel's validations; it calls it when they should run again. */
  fun validationRequestor(validationRequestor: (() -> Unit) -> Unit): Cell<T>

  /** A check of the component that the panel's validations run (null: no problem). */
  fun validationOnApply(callback: (T) -> ValidationInfo?): Cell<T>
}
