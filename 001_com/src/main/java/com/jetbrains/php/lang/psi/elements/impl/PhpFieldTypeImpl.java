/*
 * Type declaration node for a class field. Replacement declarations are built through the field
 * type factory, and the field's documented type comes from the var tag of the doc comment found
 * for it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldTypeImpl extends PhpTypeDeclarationImpl implements PhpFieldType {
  public PhpFieldTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpTypeDeclaration createWithText(String text) {
    return PhpPsiElementFactory.createFieldType(getProject(), text);
  }

  @Nullable
  @Override
  public PhpDocTag getDocTag() {
    // The callback maps an element to its parent when that parent is a PhpPsiElement, and to null
    // otherwise; getDocCommentFor uses it to locate the comment.
    PhpDocComment docComment = PhpPsiUtil.getDocCommentFor(this, element -> ObjectUtils.tryCast(element.getParent(), PhpPsiElement.class));
    if (docComment == null) {
      return null;
    }
    // Only the var tag is returned; other tags in the comment are ignored here.
    return docComment.getVarTag();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpFieldTypeDeclaration(this);
  }
}
