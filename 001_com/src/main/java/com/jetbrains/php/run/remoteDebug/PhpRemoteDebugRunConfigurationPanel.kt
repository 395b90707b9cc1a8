/*
 * Builds the remote-debug run configuration form with the Kotlin UI DSL: a configuration group
 * whose checkbox enables the server and session-ID fields, and a collapsible group of
 * zero-configuration instructions. The lateinit fields are assigned while the panel initializer
 * runs, so they are set once construction finishes. The instructions read the server combo box
 * through a lambda and are given parentDisposable.
 */
package com.jetbrains.php.run.remoteDebug

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.selected
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel
import com.jetbrains.php.ui.PhpServerComboBox
import javax.swing.JCheckBox
import javax.swing.JTextField
import kotlin.jvm.JvmField

internal class PhpRemoteDebugRunConfigurationPanel(private val parentDisposable: Disposable) {
  lateinit var myFilterConnectionCheckBox: JCheckBox
  lateinit var mySessionIdTextField: JTextField
  lateinit var myServerComboBox: PhpServerComboBox
  lateinit var instructionsRow: CollapsibleRow

  @JvmField
  val panel: DialogPanel = panel {
    group(PhpBundle.message("RunConfigurationEditor.configuration")) {
      row {
        myFilterConnectionCheckBox = checkBox(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.auto.config")).component
        // The help label's link runs OPEN_ZERO_CONFIGURATION_TUTORIAL.
        cell(ContextHelpLabel.createWithLink(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help.title"),
                                             PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help"),
                                             PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help.link"),
                                             OPEN_ZERO_CONFIGURATION_TUTORIAL))
      }
      rowsRange {
        row(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.server.label")) {
          myServerComboBox = cell(PhpServerComboBox()).align(AlignX.FILL).component
        }
        row(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.session.id.label")) {
          mySessionIdTextField = textField()
            .align(AlignX.FILL).component
        }
      }.enabledIf(myFilterConnectionCheckBox.selected)
    }
    instructionsRow = collapsibleGroup(PhpBundle.message("PhpDebugConfigurable.zero.configuration")) {
      row {
        // A lambda instead of the selected server defers reading myServerComboBox until the
        // instructions panel calls it.
        val panel = PhpDebugConfigInstructionsPanel.createRemoteDebugInstructions({ myServerComboBox.selectedServer }, parentDisposable)
        cell(panel)
      }
    }
  }
}
