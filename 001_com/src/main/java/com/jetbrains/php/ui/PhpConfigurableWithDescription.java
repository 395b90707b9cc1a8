package com.jetbrains.php.ui;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * A settings item that shows a description beside its name in a list editor.
 */
public interface PhpConfigurableWithDescription {
  /**
   * Null when the item has no description to show beside its name.
   */
  @Nullable
  @Nls
  String getDescription();
}
