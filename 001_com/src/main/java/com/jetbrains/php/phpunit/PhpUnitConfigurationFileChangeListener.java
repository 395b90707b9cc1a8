package com.jetbrains.php.phpunit;

import com.intellij.ui.DocumentAdapter;

import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The listener of a PHPUnit settings form's configuration file field: the form's information on the configuration file
 * follows the path.
 */
final class PhpUnitConfigurationFileChangeListener extends DocumentAdapter {
  private final @NotNull PhpUnitConfigurableForm<?> myForm;

  PhpUnitConfigurationFileChangeListener(@NotNull PhpUnitConfigurableForm<?> form) {
    myForm = form;
  }

  @Override
  protected void textChanged(DocumentEvent e) {
    // This only updates the form's state. Unlike the other listeners, it does not check the
    // configuration again.
    myForm.updateState();
  }
}
