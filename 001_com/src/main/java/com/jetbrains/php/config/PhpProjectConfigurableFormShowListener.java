package com.jetbrains.php.config;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Each time the settings page is shown, checks again whether Composer syncs the language level (it may have been turned
 * on elsewhere meanwhile).
 */
final class PhpProjectConfigurableFormShowListener extends ComponentAdapter {
  private final PhpProjectConfigurableForm myForm;

  PhpProjectConfigurableFormShowListener(PhpProjectConfigurableForm form) {
    myForm = form;
  }

  /**
   * Runs on every showing, not only the first, so the page reflects settings changed while it was
   * hidden.
   */
  @Override
  public void componentShown(ComponentEvent e) {
    myForm.validate();
  }
}
