/*
 * Builds a dialog section with a checkbox to add PHPDoc and two radio buttons that choose which
 * properties get it. The radio buttons are enabled only while the checkbox is ticked. Both flags
 * start from project-level stored properties, defaulting to true and false, and the UI writes back
 * into them only when apply is called. Call apply before getDocOption or rememberChoices, or both
 * will see the values from before the dialog. rememberChoices stores the flags back under the same
 * keys.
 */
package com.jetbrains.php.lang.intentions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.php.PhpBundle.message

class PhpAddDocCommentForFieldsPanel(private val project: Project) {
  /**
   * Assigned inside the first row of the panel builder, which runs before enabledIf reads it, so
   * it is initialised when used.
   */
  private lateinit var checkBox: Cell<JBCheckBox>
  private var addPhpDoc: Boolean = PropertiesComponent.getInstance(project).getValue(ADD_PHP_DOC)?.toBoolean() ?: true
  private var addPhpDocForAllProperties: Boolean = PropertiesComponent.getInstance(project).getValue(ADD_PHP_DOC_FOR_ALL_PROPERTIES)?.toBoolean() ?: false
  val panel: DialogPanel = panel {
    row {
      checkBox = checkBox(message("checkbox.add.phpdoc")).bindSelected(::addPhpDoc, { addPhpDoc = it })
    }
    buttonsGroup(indent = true) {
      row {
        // The radio value false means only properties without a declared type, and true means all
        // properties; the group binding maps them onto addPhpDocForAllProperties.
        radioButton(message("radio.only.for.properties.without.declared.type"), false).selected(true)
      }
      row {
        radioButton(message("radio.for.all.properties"), true).selected(false)
      }
    }.bind(::addPhpDocForAllProperties, { addPhpDocForAllProperties = it }).enabledIf(checkBox.selected)
  }

  fun apply() {
    panel.apply()
  }

  /**
   * The checkbox wins: with addPhpDoc false the result is NONE even if the all-properties button
   * was chosen.
   */
  fun getDocOption(): PhpGenerateDocOption {
    if (!addPhpDoc) return PhpGenerateDocOption.NONE
    if (addPhpDocForAllProperties) return PhpGenerateDocOption.ALWAYS
    return PhpGenerateDocOption.WITHOUT_DECLARED_TYPE
  }

  fun rememberChoices() {
    // The defaults passed here match the defaults used when reading the values, so both sides
    // agree on what an unset key means.
    PropertiesComponent.getInstance(project).setValue(ADD_PHP_DOC, addPhpDoc, true)
    PropertiesComponent.getInstance(project).setValue(ADD_PHP_DOC_FOR_ALL_PROPERTIES, addPhpDocForAllProperties, false)
  }

  companion object {
    private const val ADD_PHP_DOC = "php.add.doc.comment.for.fields.panel.add.php.doc"
    private const val ADD_PHP_DOC_FOR_ALL_PROPERTIES = "php.add.doc.comment.for.fields.panel.add.php.doc.for.all.properties"
  }
}
