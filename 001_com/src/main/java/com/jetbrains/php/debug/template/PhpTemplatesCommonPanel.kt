/*
 * Builds one dialog panel with a collapsible group for each template debug configurable; a group
 * is expanded only when its configurable reports being configured.
 */
package com.jetbrains.php.debug.template

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel

fun createPanel(configurables: List<PhpTemplateDebugConfigurable>): DialogPanel = panel {
  configurables.forEach { configurable ->
    collapsibleGroup("&" + configurable.displayName) {
      row {
        val component = configurable.createComponent()
        // A null component leaves the row empty.
        if (component != null) cell(component).align(AlignX.FILL)
      }
    }.expanded = configurable.isConfigured
  }
}
