// Stand-in for the platform's ProjectGeneratorPeer: the part of the project wizard that asks for a generator's settings.
package com.intellij.platform;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

public interface ProjectGeneratorPeer<T> {
  JComponent getComponent(TextFieldWithBrowseButton myLocationField, Runnable checkValid);

  void buildUI(SettingsStep settingsStep);

  T getSettings();

  /** The problem of the settings as they are, or null when they are valid. */
  ValidationInfo validate();

  boolean isBackgroundJobRunning();

  void addSettingsStateListener(WebProjectGenerator.SettingsStateListener listener);

  /** Told whether the settings are valid each time they change. */
  interface SettingsListener {
    void stateChanged(boolean validSettings);
  }

  default void addSettingsListener(SettingsListener listener) {
    addSettingsStateListener(listener::stateChanged);
  }
}
