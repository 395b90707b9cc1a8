// Stand-in for the platform's UI DSL cell: the component in a wrapper that also holds its label; the wrapper keeps its
// preferred width unless the cell is aligned to fill or made resizable.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

internal class CellImpl<T : JComponent>(val root: DialogPanel, private val myComponent: T, private val view: JComponent) : Cell<T> {
  val wrapper = JPanel(BorderLayout()).apply {
    add(view, BorderLayout.CENTER)
    maximumSize = preferredSize
  }

  override fun getComponent(): T = myComponent

  override fun applyToComponent(task: T.() -> Unit): Cell<T> {
    myComponent.task()
    return this
  }

  /**
   * Every alignment, LEFT included, also lifts the wrapper's size cap here, as resizableColumn
   * does; in the platform, align only places the component within its cell and does not make the
   * column resizable.
   */
  override fun align(align: Align): Cell<T> {
    when (align) {
      AlignX.LEFT -> wrapper.add(view, BorderLayout.WEST)
      AlignX.RIGHT -> wrapper.add(view, BorderLayout.EAST)
      else -> wrapper.add(view, BorderLayout.CENTER)
    }
    return resizableColumn()
  }

  override fun label(text: String, position: LabelPosition): Cell<T> {
    wrapper.add(JLabel(text), if (position == LabelPosition.TOP) BorderLayout.NORTH else BorderLayout.WEST)
    wrapper.maximumSize = wrapper.preferredSize
    return this
  }

  override fun focused(): Cell<T> {
    myComponent.requestFocusInWindow()
    return this
  }

  override fun onApply(callback: () -> Unit): Cell<T> {
    root.registerBinding(callback, {}, { false })
    return this
  }

  override fun onReset(callback: () -> Unit): Cell<T> {
    root.registerBinding({}, callback, { false })
    return this
  }

  override fun onIsModified(callback: () -> Boolean): Cell<T> {
    root.registerBinding({}, {}, callback)
    return this
  }

  override fun visible(isVisible: Boolean): Cell<T> {
    wrapper.isVisible = isVisible
    return this
  }

  override fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> {
    property.afterChange { visible(it) }
    return visible(property.get())
  }

  override fun validationRequestor(validationRequestor: (() -> Unit) -> Unit): Cell<T> {
    validationRequestor { root.validateAll() }
    return this
  }

  override fun validationOnApply(callback: (T) -> ValidationInfo?): Cell<T> {
    root.registerValidation { callback(myComponent) }
    return this
  }

  override fun resizableColumn(): Cell<T> {
    wrapper.maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
    return this
  }
}
