/*
 * Represents a goto label written as "name:" and dispatches visitors to visitPhpGotoLabel;
 * renaming replaces its identifier with one taken from a freshly parsed label.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpGotoLabelImpl extends PhpNamedElementImpl implements PhpGotoLabel {

  public PhpGotoLabelImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpGotoLabel(this);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode n = getNameNode();
    if (n != null && !name.equals(getName()) && n.getElementType() == PhpTokenTypes.IDENTIFIER) {
      PhpGotoLabel ref = PhpPsiElementFactory.createFromText(getProject(), PhpGotoLabel.class, name + ":");
      assert ref != null;
      ASTNode nn = ref.getNameNode();
      assert nn != null;
      ASTNode parent = n.getTreeParent();
      parent.replaceChild(n, nn);
    }
    return this;
  }
}
