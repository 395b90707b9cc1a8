/*
 * Builds the form for a PHP web application run configuration with the Kotlin UI DSL: a
 * configuration group holding a server chooser, an HTTPS checkbox, a start URL field, a result URL
 * link and the browser selector supplied by the caller, followed by a collapsible group of web
 * page debug instructions. The `panel` initializer runs the builder lambda during construction and
 * assigns every lateinit field, so those fields can be read as soon as the constructor returns.
 */
package com.jetbrains.php.run.webApp

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.HoverHyperlinkLabel
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel
import com.jetbrains.php.ui.PhpServerComboBox
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField

class PhpWebAppRunConfigurationPanel(browserSelector: JComponent, private val parentDisposable: Disposable) {

  @JvmField
  val panel: DialogPanel = panel {
    group(PhpBundle.message("RunConfigurationEditor.configuration")) {
      row(PhpBundle.message("RunConfigurationEditor.server")) {
        myServerComboBox = cell(PhpServerComboBox()).component
      }
      row(PhpBundle.message("php.run.label.https")) {
        myIsHTTPSCheckBox = checkBox("").component
      }
      row(PhpBundle.message("PhpWebAppRunConfigurationEditor.startUrl")) {
        myStartUrlTextField = textField().component
      }
      row("") {
        myResultUrl = cell(HoverHyperlinkLabel("")).component
      }
      row(PhpBundle.message("PhpWebAppRunConfigurationEditor.browser")) {
        cell(browserSelector)
      }
    }
    instructionsRow = collapsibleGroup(PhpBundle.message("PhpDebugConfigurable.web.page.pre.config.title")) {
      row {
        // A lambda is passed instead of the selected server itself, so the instructions read the
        // combo box's current selection each time they call it.
        val instructions = PhpDebugConfigInstructionsPanel.createWebPageDebugInstructions({ myServerComboBox.selectedServer },
                                                                                          parentDisposable)
        cell(instructions)
      }
    }
  }

  /**
   * These fields have no initializers, so declaring them after `panel` does not overwrite the
   * values the builder assigned.
   */
  lateinit var myServerComboBox: PhpServerComboBox
  lateinit var myIsHTTPSCheckBox: JCheckBox
  lateinit var myStartUrlTextField: JTextField
  lateinit var myResultUrl: HoverHyperlinkLabel
  lateinit var instructionsRow: CollapsibleRow
}
