package com.jetbrains.php.phpunit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;

/**
 * The listener of a PHPUnit settings form's load-method buttons and file checkboxes: the form shows the panels and fields
 * of what is chosen and checks the configuration again.
 */
final class PhpUnitConfigurableFormUpdateStateListener implements ActionListener {
  private final @NotNull PhpUnitConfigurableForm<?> myForm;

  PhpUnitConfigurableFormUpdateStateListener(@NotNull PhpUnitConfigurableForm<?> form) {
    myForm = form;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The form updates first, so the check that follows sees the new choice.
    myForm.updateState();
    myForm.validateConfiguration();
  }
}
