// Stand-in for the platform's UI DSL cell helpers for buttons: select, bind the selection (to a getter and setter or an observable property), listen, and the selection
// as a condition other cells can follow.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.ui.layout.ComponentPredicate
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.JToggleButton

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> = applyToComponent { isSelected = value }

val <T : JToggleButton> Cell<T>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected

    override fun addListener(listener: (Boolean) -> Unit) {
      component.addItemListener { listener(component.isSelected) }
    }
  }

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> {
  component.isSelected = getter()
  (this as CellImpl<T>).root.registerBinding({ setter(component.isSelected) }, { component.isSelected = getter() },
                                              { component.isSelected != getter() })
  return this
}

/** The button shows the property's value and sets it when toggled. */
fun <T : JToggleButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> {
  component.isSelected = property.get()
  property.afterChange { if (component.isSelected != it) component.isSelected = it }
  component.addItemListener { property.set(component.isSelected) }
  return this
}

fun <T : AbstractButton> Cell<T>.actionListener(listener: (event: ActionEvent, component: T) -> Unit): Cell<T> =
  applyToComponent { addActionListener { listener(it, this) } }
