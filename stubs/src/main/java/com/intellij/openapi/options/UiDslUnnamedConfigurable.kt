// Stand-in for the platform's UiDslUnnamedConfigurable: a settings form whose content is built with the UI DSL; apply,
// reset and isModified go through the bindings of the panel built.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

abstract class UiDslUnnamedConfigurable : UnnamedConfigurable {
  private var panel: DialogPanel? = null

  abstract fun Panel.createContent()

  override fun createComponent(): JComponent = panel { createContent() }.also { panel = it }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  abstract class Simple : UiDslUnnamedConfigurable()
}
