/*
 * Shows four advanced PHP debug checkboxes in a collapsible group and keeps them in step with two
 * state objects: three flags belong to the project-level PhpProjectDebugConfiguration.State and
 * the Xdebug resolved-breakpoint flag to the application-level
 * PhpApplicationDebugConfiguration.State. reset copies stored flags into the boxes, apply writes
 * them back, and isModified compares the same four pairs.
 */
package com.jetbrains.php.debug

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JCheckBox
import kotlin.jvm.JvmField

class PhpDebugAdvancedConfigurationsPanel {
  private lateinit var myDetectPathMappingsFromCheckBox: JCheckBox
  private lateinit var myNotifyIfSessionIsStoppedCheckBox: JBCheckBox
  private lateinit var myPassConfigurationOptionsCheckBox: JBCheckBox
  private lateinit var myXdebugNotifyResolvedBreakpointsCheckBox: JBCheckBox

  /**
   * Built eagerly at construction; the lateinit checkbox fields are assigned inside this builder,
   * so isModified, apply and reset work only after it has run.
   */
  @JvmField val panel = panel {
    collapsibleGroup(PhpBundle.message("framework.composer.add.dependency.settings.title")) {
      row {
        myDetectPathMappingsFromCheckBox = checkBox(PhpBundle.message("PhpDebugConfigurable.detect.path.mappings.from.deployment")).component
      }
      row {
        myNotifyIfSessionIsStoppedCheckBox = checkBox(PhpBundle.message("PhpDebugConfigurable.notify.session.stopped.without.pause")).component
      }
      row {
        myPassConfigurationOptionsCheckBox = checkBox(PhpBundle.message("PhpDebugConfigurable.pass.required.configuration.options")).component
      }
      row {
        myXdebugNotifyResolvedBreakpointsCheckBox = checkBox(PhpBundle.message("PhpDebugConfigurable.notify.resolved.breakpoint")).component
      }
    }
  }

  /**
   * True as soon as any one of the four checkboxes differs from its stored flag; the first three
   * are read from the project state, the last from the application state.
   */
  fun isModified(state: PhpProjectDebugConfiguration.State, appState: PhpApplicationDebugConfiguration.State): Boolean {
    return state.isDetectPathMappingsFromDeploymentConfigurations != myDetectPathMappingsFromCheckBox.isSelected ||
           state.isLocalPassConfigurationOptions != myPassConfigurationOptionsCheckBox.isSelected ||
           state.isNotifyIfSessionWasFinishedWithoutBeingPaused != myNotifyIfSessionIsStoppedCheckBox.isSelected ||
           appState.isXdebugNotifyAboutResolvedBreakpoints != myXdebugNotifyResolvedBreakpointsCheckBox.isSelected
  }

  /**
   * Writes every checkbox into the two states unconditionally, overwriting unchanged flags as
   * well.
   */
  fun apply(state: PhpProjectDebugConfiguration.State, appState: PhpApplicationDebugConfiguration.State) {
    state.isDetectPathMappingsFromDeploymentConfigurations = myDetectPathMappingsFromCheckBox.isSelected
    state.isLocalPassConfigurationOptions = myPassConfigurationOptionsCheckBox.isSelected
    state.isNotifyIfSessionWasFinishedWithoutBeingPaused = myNotifyIfSessionIsStoppedCheckBox.isSelected
    appState.isXdebugNotifyAboutResolvedBreakpoints = myXdebugNotifyResolvedBreakpointsCheckBox.isSelected
  }

  /**
   * Uses the same four flag-to-checkbox pairs as apply, so isModified with the same states returns
   * false right after reset.
   */
  fun reset(state: PhpProjectDebugConfiguration.State, appState: PhpApplicationDebugConfiguration.State) {
    myDetectPathMappingsFromCheckBox.isSelected = state.isDetectPathMappingsFromDeploymentConfigurations
    myPassConfigurationOptionsCheckBox.isSelected = state.isLocalPassConfigurationOptions
    myNotifyIfSessionIsStoppedCheckBox.isSelected = state.isNotifyIfSessionWasFinishedWithoutBeingPaused
    myXdebugNotifyResolvedBreakpointsCheckBox.isSelected = appState.isXdebugNotifyAboutResolvedBreakpoints
  }
}
