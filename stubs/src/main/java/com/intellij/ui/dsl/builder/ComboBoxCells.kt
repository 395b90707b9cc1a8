// Stand-in for the platform's UI DSL combo box helpers: bind the selected item to a getter and setter or an observable
// property, and set the width in columns.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import java.awt.Dimension
import java.awt.event.ItemEvent

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> {
  component.selectedItem = getter()
  (this as CellImpl<C>).root.registerBinding({ setter(component.item) }, { component.selectedItem = getter() },
                                              { component.item != getter() })
  return this
}

/** The combo box shows the property's value and sets it when another item is chosen. */
fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T>): Cell<C> {
  component.selectedItem = property.get()
  property.afterChange { if (component.selectedItem != it) component.selectedItem = it }
  component.addItemListener { event -> if (event.stateChange == ItemEvent.SELECTED) property.set(component.item) }
  return this
}

/** The combo box is as wide as the given number of columns of its font's 'm'. */
fun <T, C : ComboBox<T>> Cell<C>.columns(columns: Int): Cell<C> = applyToComponent {
  preferredSize = Dimension(columns * getFontMetrics(font).charWidth('m'), preferredSize.height)
}
