package com.jetbrains.php.util;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/**
 * A settings form that a configurable hands its work to: the component it shows, whether the shown
 * values differ from the stored ones, and storing (apply) or reloading (reset) them.
 */
public interface ConfigurableForm {
  @NotNull
  JComponent getComponent();

  /**
   * Compares the shown values with the stored ones. Apply stores the shown values, and reset
   * reloads the stored ones.
   */
  boolean isModified();

  void apply();

  void reset();
}
