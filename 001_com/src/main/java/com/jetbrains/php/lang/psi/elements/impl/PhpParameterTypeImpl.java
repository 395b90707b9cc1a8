/*
 * PSI node for the type declaration of a function parameter. Replacement nodes are built through
 * the PSI element factory's parameter-type method. The doc tag is borrowed from the enclosing
 * ParameterImpl. Visitors are dispatched to the parameter-type callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterTypeImpl extends PhpTypeDeclarationImpl implements PhpParameterType {
  public PhpParameterTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpTypeDeclaration createWithText(String replaceText) {
    return PhpPsiElementFactory.createParameterType(getProject(), replaceText);
  }

  @Override
  public @Nullable PhpDocTag getDocTag() {
    // Walks up to the nearest enclosing ParameterImpl; a type node with no such ancestor has no
    // doc tag and returns null.
    ParameterImpl parameter = PhpPsiUtil.getParentOfClass(this, ParameterImpl.class);
    if (parameter == null) {
      return null;
    }
    return parameter.getDocTag();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpParameterTypeDeclaration(this);
  }
}
