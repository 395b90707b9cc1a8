// Stand-in for the platform's UI DSL combo box helper: bind the selected item to a getter and setter.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> {
  component.selectedItem = getter()
  (this as CellImpl<C>).root.registerBinding({ setter(component.item) }, { component.selectedItem = getter() },
                                              { component.item != getter() })
  return this
}
