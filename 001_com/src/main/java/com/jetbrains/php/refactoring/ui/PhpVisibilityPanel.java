package com.jetbrains.php.refactoring.ui;

import com.intellij.refactoring.ui.ComboBoxVisibilityPanel;

/**
 * Chooses the access a moved member gets: as it is ("AS_IS"), or private, protected or public (by the keyword).
 */
public class PhpVisibilityPanel extends ComboBoxVisibilityPanel<String> {
  public PhpVisibilityPanel() {
    // The first array holds the values and the second the names shown. Both must stay in the same
    // order.
    super(new String[]{"AS_IS", "private", "protected", "public"}, new String[]{"As is", "private", "protected", "public"});
  }
}
