package com.jetbrains.php.lang.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;

/**
 * A token or node type of the PHP language.
 */
public class PhpElementType extends IElementType {
  /**
   * Every instance is tied to the PHP language, whatever its debug name.
   */
  public PhpElementType(String debugName) {
    super(debugName, PhpLanguage.INSTANCE);
  }
}
