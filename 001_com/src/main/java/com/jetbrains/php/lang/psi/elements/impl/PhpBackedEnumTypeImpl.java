/*
 * Type declaration node for a backed enum's type that disallows recreating itself from text and
 * never has a doc tag.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;

import org.jetbrains.annotations.Nullable;

public class PhpBackedEnumTypeImpl extends PhpTypeDeclarationImpl {
  public PhpBackedEnumTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpTypeDeclaration createWithText(String text) {
    // Any caller that rewrites type declarations from text gets an exception for this node kind.
    throw new UnsupportedOperationException();
  }

  @Override
  public @Nullable PhpDocTag getDocTag() {
    return null;
  }
}
