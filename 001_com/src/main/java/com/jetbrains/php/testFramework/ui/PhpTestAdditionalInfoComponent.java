package com.jetbrains.php.testFramework.ui;

import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/**
 * A part of a test framework's form that shows what it found out about the configuration (the framework's version,
 * the test folders of its configuration file) and keeps it in the configuration.
 */
public interface PhpTestAdditionalInfoComponent {
  @NotNull
  JComponent getComponent();

  /**
   * True when the values shown differ from those kept in state.
   */
  boolean isModified(@NotNull PhpTestFrameworkConfiguration state);

  void apply(@NotNull PhpTestFrameworkConfiguration state);

  void reset(@NotNull PhpTestFrameworkConfiguration state);

  /**
   * Nothing to release by default.
   */
  default void disposeUIResources() {
  }
}
