/*
 * Builds the Laravel Pint settings form and binds each control to the project's
 * LaravelPintOptionsConfiguration through onApply, onReset and onIsModified callbacks. The form
 * holds three rows: a checkbox for reformatting only uncommitted files, a pint.json path field and
 * a ruleset combo box. The base-class overrides at the end only delegate to the DialogPanel, so it
 * runs every callback registered on every row.
 */
package com.jetbrains.php.tools.quality.laravelPint

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel
import com.jetbrains.php.ui.PhpUiUtil
import javax.swing.JPanel

class LaravelPintOptionsPanel(project: Project, validate: Runnable) :
  QualityToolsOptionsPanel(project, validate, LaravelPintQualityToolType.INSTANCE) {

  fun getDisplayName(): String = PhpBundle.message("quality.tool.laravel.pint")

  /**
   * Assigned once in init. It owns all the bindings, so apply, reset and isModified must go
   * through it.
   */
  private val myMainPanel: DialogPanel
  /**
   * Set while the panel builder runs in init. The callbacks read it only later, when the panel
   * applies, resets or checks for changes.
   */
  private lateinit var myOnlyUncommitedFilesCheckBox: JBCheckBox
  private lateinit var myPintJson: TextFieldWithBrowseButton
  private lateinit var myRuleset: ComboBox<String>

  init {
    val configuration = LaravelPintOptionsConfiguration.getInstance(project)
    myMainPanel = panel {
      row {
        myOnlyUncommitedFilesCheckBox = checkBox(PhpBundle.message("quality.tool.laravel.pint.reformat.only.uncommitted.files"))
          .onApply { configuration.isReformatOnlyUncommittedFiles = myOnlyUncommitedFilesCheckBox.isSelected }
          .onReset { myOnlyUncommitedFilesCheckBox.isSelected = configuration.isReformatOnlyUncommittedFiles }
          .onIsModified { myOnlyUncommitedFilesCheckBox.isSelected != configuration.isReformatOnlyUncommittedFiles }
          .component
      }
      row {
        label(PhpBundle.message("quality.tool.laravel.pint.json.path"))
        myPintJson = textFieldWithBrowseButton()
          .onApply {
            // An empty path is accepted and saved. A path such as "pint.yaml" shows an error
            // balloon and is not saved, so the stored value stays as it was and isModified keeps
            // reporting true.
            if (myPintJson.text.isNotEmpty() && !myPintJson.text.endsWith(".json")) {
              PhpUiUtil.showBalloon(PhpBundle.message("quality.tool.laravel.pint.should.be.json.file"), MessageType.ERROR, myPintJson)
              return@onApply
            }
            configuration.setPintJsonPath(myPintJson.text)
          }
          .onReset { myPintJson.text = configuration.getPintJsonPath() ?: "" }
          .onIsModified { myPintJson.text != configuration.getPintJsonPath() }
          .component
      }
      row {
        label(PhpBundle.message("quality.tool.laravel.pint.ruleset"))
        // The stored ruleset is the selected display string itself, including the last entry, with
        // no separate identifier.
        myRuleset = comboBox(listOf("laravel", "symfony", "psr12", "defined in pint.json"))
          .onApply { configuration.setRuleset(myRuleset.item) }
          .onReset { myRuleset.item = configuration.getRuleset() }
          .onIsModified { myRuleset.item != configuration.getRuleset() }
          .component
      }
    }
  }

  override fun getOptionsPanel(): JPanel = myMainPanel
  /**
   * True if any row's onIsModified callback reports a difference from the stored configuration.
   */
  override fun isModified() = myMainPanel.isModified
  override fun apply() = myMainPanel.apply()
  override fun reset() = myMainPanel.reset()
}
