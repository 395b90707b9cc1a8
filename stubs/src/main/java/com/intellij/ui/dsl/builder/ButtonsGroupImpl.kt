// Stand-in for the platform's UI DSL buttons group: its radio buttons in one button group, each standing for a value;
// the bound value selects its button on reset and is taken from the selected button on apply.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.layout.ComponentPredicate
import javax.swing.ButtonGroup
import javax.swing.JRadioButton

internal class ButtonsGroupImpl(private val root: DialogPanel) : ButtonsGroup {
  private val group = ButtonGroup()
  private val values = LinkedHashMap<JRadioButton, Any?>()

  fun add(button: JRadioButton, value: Any?) {
    group.add(button)
    values[button] = value
  }

  private fun selectedButton(): JRadioButton? = values.keys.firstOrNull { it.isSelected }

  override fun <T> bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup {
    val reset = { values.entries.firstOrNull { it.value == getter() }?.key?.isSelected = true }
    @Suppress("UNCHECKED_CAST")
    root.registerBinding({ selectedButton()?.let { setter(values[it] as T) } }, reset,
                         { selectedButton()?.let { values[it] != getter() } ?: false })
    reset()
    return this
  }

  override fun enabledIf(predicate: ComponentPredicate): ButtonsGroup {
    val update = { enabled: Boolean -> values.keys.forEach { it.isEnabled = enabled } }
    update(predicate())
    predicate.addListener(update)
    return this
  }
}
