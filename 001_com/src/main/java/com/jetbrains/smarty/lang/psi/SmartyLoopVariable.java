package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * The variable a {foreach ... as $item} or {for $i = ...} tag defines (its name without the '$'); the references
 * inside the loop resolve to it.
 */
public class SmartyLoopVariable extends SmartyCompositeElement implements com.intellij.psi.PsiNameIdentifierOwner {
  public SmartyLoopVariable(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getName() {
    // The name is the node's whole text.
    return getText();
  }

  @Override
  public PsiElement getNameIdentifier() {
    // The first child token stands as the name identifier.
    return getFirstChild();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Renaming is refused.
    throw new IncorrectOperationException();
  }
}
