package com.jetbrains.php.util;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

/**
 * The form of a settings page: its component, whether it differs from the stored settings, a check of what was entered
 * (run before applying), and applying to / resetting from the stored settings.
 */
public interface ConfigurableFormWithValidation {
  JComponent getComponent();

  boolean isModified();

  /** Fails with the problem shown to the user when the values entered cannot be applied. */
  void validate() throws ConfigurationException;

  /**
   * Called once validate has passed. Reset instead throws away what was entered and shows the
   * stored settings again.
   */
  void apply();

  void reset();
}
