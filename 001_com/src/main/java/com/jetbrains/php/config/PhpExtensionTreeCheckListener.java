package com.jetbrains.php.config;

import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;

import java.util.Map;

/**
 * Shows the note that core extensions cannot be left out of a PHP binary while any core extension is unchecked.
 */
final class PhpExtensionTreeCheckListener implements CheckboxTreeListener {
  private final PhpProjectConfigurableForm myForm;

  PhpExtensionTreeCheckListener(PhpProjectConfigurableForm form) {
    myForm = form;
  }

  @Override
  public void nodeStateChanged(CheckedTreeNode node) {
    // On every change, all core extensions are checked again, not only the node that changed.
    Map<String, Boolean> extensions = myForm.getExtensions();
    boolean coreLeftOut = PhpProjectConfigurableForm.getExtensionToCategory().entrySet().stream()
      .anyMatch(e -> e.getValue() == PhpExtensionsManager.ExtensionCategory.CORE && Boolean.FALSE.equals(extensions.get(e.getKey())));
    myForm.phpRuntimeTab.myExtensionsValidationLabel.setVisible(coreLeftOut);
  }
}
