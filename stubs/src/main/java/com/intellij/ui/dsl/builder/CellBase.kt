// Stand-in for the platform's UI DSL cell base: what every cell offers besides its component (see Cell).
package com.intellij.ui.dsl.builder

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
}
