package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;

/**
 * A token or node type of the inside of a PhpDoc comment.
 */
public class PhpDocElementType extends IElementType {
  public PhpDocElementType(String debugName) {
    // Every PhpDoc type belongs to the PHP language; the debug name is what toString shows.
    super(debugName, PhpLanguage.INSTANCE);
  }
}
