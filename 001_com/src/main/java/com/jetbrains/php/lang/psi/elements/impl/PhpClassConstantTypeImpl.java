/*
 * Provides the PSI element for the declared type of a class constant. It can rebuild itself from
 * text by parsing a small synthetic class, and it finds the `@var` tag of the doc comment above
 * the constant.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassConstantTypeImpl extends PhpTypeDeclarationImpl implements PhpClassConstantType {
  public PhpClassConstantTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpTypeDeclaration createWithText(String text) {
    // The text is placed in a throwaway declaration and the first constant type is pulled out. For
    // example, "int" becomes "class A { const int $a; }".
    return PhpPsiElementFactory.createPhpPsiFromText(getProject(), PhpClassConstantType.class, String.format("class A { const %s $a; }", text));
  }

  @Override
  public @Nullable PhpDocTag getDocTag() {
    // The doc comment is searched for starting from the parent element; `tryCast` yields null when
    // the parent is not a `PhpPsiElement`.
    PhpDocComment docComment =
      PhpPsiUtil.getDocCommentFor(this, phpPsiElement -> ObjectUtils.tryCast(phpPsiElement.getParent(), PhpPsiElement.class));

    if (docComment == null) return null;

    return docComment.getVarTag();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpClassConstantTypeDeclaration(this);
  }
}
