/*
 * PSI element for a PHP function's return type declaration. It links the declaration back to the
 * @return tag in the doc comment of the enclosing function, and it builds replacement elements of
 * the same kind from text.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReturnTypeImpl extends PhpTypeDeclarationImpl implements PhpReturnType {

  public PhpReturnTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpTypeDeclaration createWithText(String text) {
    // Builds a new return type node from the given text in this element's project, for callers
    // that swap one type declaration for another.
    return PhpPsiElementFactory.createReturnType(getProject(), text);
  }

  @Override
  @Nullable
  public PhpDocTag getDocTag() {
    // The enclosing function is found by walking up the parent chain; without one there is no doc
    // comment to consult.
    FunctionImpl function = PhpPsiUtil.getParentOfClass(this, FunctionImpl.class);

    if (function == null) {
      return null;
    }

    PhpDocComment docComment = function.getDocComment();

    if (docComment == null) {
      return null;
    }

    // The result can still be null when the doc comment has no @return tag.
    return docComment.getReturnTag();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpReturnType(this);
  }
}
