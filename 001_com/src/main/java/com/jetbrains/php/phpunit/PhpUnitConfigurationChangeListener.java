package com.jetbrains.php.phpunit;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The listener of a PHPUnit settings form's executable and ParaTest paths: a changed path is checked again.
 */
final class PhpUnitConfigurationChangeListener extends DocumentAdapter {
  private final @NotNull PhpUnitConfigurableForm<?> myForm;

  PhpUnitConfigurationChangeListener(@NotNull PhpUnitConfigurableForm<?> form) {
    myForm = form;
  }

  @Override
  protected void textChanged(DocumentEvent e) {
    // This runs on every edit of the path, so the check runs once per keystroke.
    myForm.validateConfiguration();
  }
}
