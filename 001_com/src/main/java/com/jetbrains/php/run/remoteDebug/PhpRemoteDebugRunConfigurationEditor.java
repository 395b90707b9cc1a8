/*
 * Builds the settings form for a PHP remote-debug run configuration by copying a configuration's
 * server name, session id and connection-filter flag into the panel's controls and back. The panel
 * is created once per editor and its server combo box is tied to the editor's lifetime. The
 * expanded state of the instructions row is kept in the project's debug configuration rather than
 * in the run configuration, so it is read in the constructor and written back on every apply.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfigurationEditor extends SettingsEditor<PhpRemoteDebugRunConfiguration> {

  private final Project myProject;

  private final PhpRemoteDebugRunConfigurationPanel content;

  public PhpRemoteDebugRunConfigurationEditor(@NotNull Project project) {
    myProject = project;
    content = new PhpRemoteDebugRunConfigurationPanel(this);
    // Restores the row's expanded state from the project-wide debug state; applyEditorTo writes it
    // back, so all remote-debug editors in the project share it.
    content.instructionsRow.setExpanded(PhpProjectDebugConfiguration.getInstance(project).getState().isShowPreConfigInRemoteDebug());
    // Registering the combo box as a child disposable makes it disposed together with this editor.
    Disposer.register(this, content.myServerComboBox);
    // Lets the user leave the server unset, so getSelectedServerName may yield no server when
    // applied.
    content.myServerComboBox.setAllowNoServer(true);
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpRemoteDebugRunConfiguration configuration) {
    PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
    content.myServerComboBox.reset(myProject, settings.getServerName());
    content.mySessionIdTextField.setText(settings.getSessionId());
    content.myFilterConnectionCheckBox.setSelected(settings.isFilterEnabled());
  }

  @Override
  protected void applyEditorTo(@NotNull PhpRemoteDebugRunConfiguration configuration) {
    PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
    settings.setServerName(content.myServerComboBox.getSelectedServerName());
    // Surrounding whitespace is trimmed, so an entry of " abc " is stored as "abc".
    settings.setSessionId(content.mySessionIdTextField.getText().trim());
    // The checkbox maps onto the two-valued enum: checked gives FILTER, unchecked gives
    // NOT_FILTER.
    settings.setFilterState(
      content.myFilterConnectionCheckBox.isSelected()
      ? PhpRemoteDebugRunConfiguration.FilterConnections.FILTER
      : PhpRemoteDebugRunConfiguration.FilterConnections.NOT_FILTER);
    PhpProjectDebugConfiguration.getInstance(myProject).getState()
      .setShowPreConfigInRemoteDebug(content.instructionsRow.getExpanded());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return content.panel;
  }
}
