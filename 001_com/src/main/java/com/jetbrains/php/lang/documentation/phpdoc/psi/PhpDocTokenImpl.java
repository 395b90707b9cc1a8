/*
 * Leaf PSI for a single PhpDoc token, holding its element type and its text.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

/**
 * A token of a PhpDoc comment.
 */
public class PhpDocTokenImpl extends LeafPsiElement {
  public PhpDocTokenImpl(IElementType type, CharSequence text) {
    super(type, text);
  }

  @Override
  public String toString() {
    // The debug string is "PhpDocToken:" followed by the element type's debug name.
    return "PhpDocToken:" + getElementType();
  }
}
