/*
 * Adds a PHP group to the auto-import settings page, with controls bound to the state of
 * PhpAutoImportConfiguration. createContent builds the rows with the Kotlin UI DSL and gives each
 * control a getter and a setter lambda over one state object, so the form reads from it and writes
 * straight back into it. One shared renderer turns GlobalSymbolBehavior values into localized
 * labels for the three global-space combo boxes. The paste combo box instead derives its labels
 * from enum constant names.
 */
package com.jetbrains.php.completion.autoImport

import com.intellij.application.options.editor.AutoImportOptionsProvider
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration.GlobalSymbolBehavior
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration.ImportOnPaste
import javax.swing.ListCellRenderer

class PhpAutoImportOptionsConfigurable : UiDslUnnamedConfigurable.Simple(), AutoImportOptionsProvider {
  /**
   * Shared by the class, function and constant combo boxes; a null item renders as empty text
   * rather than a bundle message.
   */
  private val globalSymbolBehaviorRenderer: ListCellRenderer<PhpAutoImportConfiguration.GlobalSymbolBehavior?> =
    textListCellRenderer {
      when (it) {
        PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_IMPORT -> PhpBundle.message("auto.import.from.global.space.prefer.import")
        PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN -> PhpBundle.message("auto.import.from.global.space.prefer.fqn")
        PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FALLBACK -> PhpBundle.message("auto.import.from.global.space.prefer.fallback")
        null -> ""
      }
    }

  override fun Panel.createContent() {
    // Read once per content build; every binding lambda below captures this same object, so each
    // setter writes into the configuration's state.
    val settings = PhpAutoImportConfiguration.getInstance().state
    group(PhpBundle.message("border.title.php")) {
      row(PhpBundle.message("label.insert.imports.on.paste")) {
        // Labels come from the constant name lowercased and then capitalized, so a constant named
        // FOO_BAR would read Foo_bar; no bundle message is used here.
        comboBox(
          EnumComboBoxModel(ImportOnPaste::class.java),
          textListCellRenderer { it?.name?.let { name -> StringUtil.capitalize(StringUtil.toLowerCase(name)) } })
          .bindItem(
            { settings.importOnPaste }, { settings.importOnPaste = it })
      }
      row {
        checkBox(PhpBundle.message("auto.import.in.file.scope"))
          .bindSelected(
            { settings.isAutoImportInFileScope }, { settings.isAutoImportInFileScope = it })
      }
      row {
        checkBox(PhpBundle.message("auto.import.in.namespace.scope"))
          .bindSelected(
            { settings.isAutoImportInNamespaceScope }, { settings.isAutoImportInNamespaceScope = it })
      }
      group(PhpBundle.message("auto.import.from.global.space")) {
        row(PhpBundle.message("auto.import.from.global.space.class")) {
          // Classes are offered only PREFER_IMPORT and PREFER_FQN, unlike functions and constants
          // below, which list every GlobalSymbolBehavior constant including PREFER_FALLBACK.
          comboBox(
            listOf(
              GlobalSymbolBehavior.PREFER_IMPORT,
              GlobalSymbolBehavior.PREFER_FQN,
            ),
            globalSymbolBehaviorRenderer
          ).bindItem(
            { settings.globalClassBehavior },
            { settings.globalClassBehavior = it })
        }
        row(PhpBundle.message("auto.import.from.global.space.function")) {
          comboBox(
            EnumComboBoxModel(GlobalSymbolBehavior::class.java),
            globalSymbolBehaviorRenderer
          ).bindItem(
            { settings.globalFunctionBehavior },
            { settings.globalFunctionBehavior = it })
        }
        row(PhpBundle.message("auto.import.from.global.space.constant")) {
          comboBox(
            EnumComboBoxModel(GlobalSymbolBehavior::class.java),
            globalSymbolBehaviorRenderer
          ).bindItem(
            { settings.globalConstantBehavior },
            { settings.globalConstantBehavior = it })
        }
      }
    }
  }
}
