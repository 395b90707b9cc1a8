// Stand-in for the platform's UI DSL segmented button: a row of toggle buttons, one for each item, of which one is
// selected at a time; it can be bound to an observable property and tells listeners which item was chosen.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.JToggleButton

class SegmentedButton<T>(items: Collection<T>, renderer: ItemPresentation.(T) -> Unit) {
  /** How an item's button is presented. */
  class ItemPresentation {
    var text: String? = null
  }

  val component = JPanel()
  private val buttons = items.associateWith { item -> JToggleButton(ItemPresentation().apply { renderer(item) }.text ?: item.toString()) }
  private val listeners = mutableListOf<(T) -> Unit>()

  init {
    val group = ButtonGroup()
    for ((item, button) in buttons) {
      group.add(button)
      component.add(button)
      button.addItemListener { if (button.isSelected) listeners.forEach { it(item) } }
    }
  }

  fun whenItemSelected(listener: (T) -> Unit): SegmentedButton<T> {
    listeners.add(listener)
    return this
  }

  /** The selected button shows the property's value, and choosing another sets it. */
  fun bind(property: ObservableMutableProperty<T>): SegmentedButton<T> {
    buttons[property.get()]?.isSelected = true
    property.afterChange { buttons[it]?.isSelected = true }
    listeners.add { property.set(it) }
    return this
  }
}
