/*
 * Builds the Composer section of a new-project dialog: a checkbox bound to a boolean property and
 * a collapsed group holding two dependency tables, one for required and one for dev-only packages.
 * Each table pushes its full row list into the matching public list whenever its contents change,
 * so readers of requireDependencies and requireDevDependencies see the latest edits. The group is
 * shown only while the checkbox is selected.
 */
package com.jetbrains.php

import com.intellij.execution.util.setEmptyState
import com.intellij.execution.util.setVisibleRowCount
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.bindBooleanStorage
import com.intellij.openapi.observable.util.whenTableChanged
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

internal class ComposerPanel(propertyGraph: PropertyGraph) {

  /**
   * Tied to a boolean stored under the given key, so its starting value can come from that storage
   * rather than false.
   */
  val useComposerProperty: GraphProperty<Boolean> = propertyGraph.property(false).bindBooleanStorage("PhpNewProjectWizard.phpUseComposer")
  var requireDependencies: List<ComposerDependency> = emptyList()
  var requireDevDependencies: List<ComposerDependency> = emptyList()

  private fun Panel.createComposerPanel() {
    row {
      checkBox(PhpBundle.message("checkbox.use.composer"))
        .bindSelected(useComposerProperty)
    }.bottomGap(BottomGap.SMALL)
    val additionalDependencies = collapsibleGroup(PhpBundle.message("border.title.additional.dependencies"), indent = false) {
      group(PhpBundle.message("border.title.require.dependencies")) {
        row {
          createComposerDependenciesTable { requireDependencies = it }
        }
      }
      group(PhpBundle.message("border.title.require.dev.dependencies")) {
        row {
          createComposerDependenciesTable { requireDevDependencies = it }
        }
      }
    }.apply { expanded = false }
      .visible(useComposerProperty.get())
    useComposerProperty.afterChange { additionalDependencies.visible(it) }
  }

  /**
   * Must stay after the fields above, since Kotlin runs property initializers in order and
   * createComposerPanel reads useComposerProperty.
   */
  val panel: DialogPanel = panel {
    createComposerPanel()
  }

  private fun Row.createComposerDependenciesTable(dependenciesProcessor: (List<ComposerDependency>) -> Unit): PhpComposerDependenciesTable {
    val table = PhpComposerDependenciesTable()
      .setVisibleRowCount(3)
      .setEmptyState(PhpBundle.message("status.text.no.dependencies"))
      .apply { tableView.whenTableChanged { dependenciesProcessor(dependencies) } }
    cell(table.component)
      .align(Align.FILL)
      .resizableColumn()
    return table
  }
}
