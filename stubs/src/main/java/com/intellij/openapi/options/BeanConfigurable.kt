// Stand-in for the platform's BeanConfigurable: a settings form of check boxes, each bound to a boolean of the settings
// bean: reset reads the values into the boxes, apply writes the boxes' values back, isModified compares them.
package com.intellij.openapi.options

import com.intellij.ui.components.JBCheckBox
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.reflect.KMutableProperty0

abstract class BeanConfigurable<T : Any> protected constructor(protected val instance: T) : UnnamedConfigurable {
  private class CheckBoxField(val checkBox: JBCheckBox, val getter: () -> Boolean, val setter: (Boolean) -> Unit)

  private val fields = ArrayList<CheckBoxField>()

  /** The title of the form's section, where it has one. */
  var title: String? = null
    private set

  protected constructor(instance: T, title: String?) : this(instance) {
    this.title = title
  }

  @JvmSynthetic // Java callers take the Supplier/Consumer form
  protected fun checkBox(title: String, getter: () -> Boolean, setter: (Boolean) -> Unit) {
    fields.add(CheckBoxField(JBCheckBox(title), getter, setter))
  }

  /** The form for Java callers: a check box read through the getter and written through the setter. */
  protected fun checkBox(title: String, getter: java.util.function.Supplier<Boolean>, setter: java.util.function.Consumer<Boolean>) {
    checkBox(title, { getter.get() }, { setter.accept(it) })
  }

  protected fun checkBox(title: String, prop: KMutableProperty0<Boolean>) {
    checkBox(title, { prop.get() }, { prop.set(it) })
  }

  override fun createComponent(): JComponent {
    val panel = JPanel()
    panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
    fields.forEach { panel.add(it.checkBox) }
    reset()
    return panel
  }

  override fun isModified(): Boolean = fields.any { it.checkBox.isSelected != it.getter() }

  override fun apply() {
    fields.forEach { if (it.checkBox.isSelected != it.getter()) it.setter(it.checkBox.isSelected) }
  }

  override fun reset() {
    fields.forEach { it.checkBox.isSelected = it.getter() }
  }
}
