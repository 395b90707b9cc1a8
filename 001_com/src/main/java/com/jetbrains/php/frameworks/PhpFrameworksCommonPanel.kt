/*
 * Builds one settings panel from a list of configurables. An empty list gets a single notice;
 * otherwise each configurable gets one collapsible group holding its component. configurablesRows
 * maps each configurable to its group, and the LinkedHashMap keeps them in list order.
 */
package com.jetbrains.php.frameworks

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle

import kotlin.jvm.JvmField

class PhpFrameworksCommonPanel(configurables: List<Configurable>) {

  @JvmField
  val configurablesRows: MutableMap<PhpFrameworkConfigurable, CollapsibleRow> = LinkedHashMap()
  @JvmField
  val panel: DialogPanel = panel {
    if (configurables.isEmpty()) {
      row {
        text(PhpBundle.message("frameworks.settings.none.installed"))
      }
    } else {
      for (configurable in configurables) {
        val collapsibleGroup = collapsibleGroup("&${configurable.displayName}", false) {
          row {
            configurable.createComponent()?.let { cell(it).align(AlignX.FILL) }
          }
        }
        // Every configurable must be a PhpFrameworkConfigurable; any other type makes this cast
        // throw.
        configurablesRows[configurable as PhpFrameworkConfigurable] = collapsibleGroup
      }
    }
  }
}
