package com.jetbrains.php.composer.actions.log.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A node of the log's tree; the parts with no members of their own (message id, command, output) are this.
 */
public class ComposerLogPsiElementImpl extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogPsiElementImpl(ASTNode node) {
    super(node);
  }

  /**
   * Looks only at direct children and returns the first match, or null if there is none. The cast
   * holds because the Factory makes every node a ComposerLogPsiElement.
   */
  protected @Nullable ComposerLogPsiElement findChild(IElementType type) {
    ASTNode child = getNode().findChildByType(type);
    return child == null ? null : (ComposerLogPsiElement)child.getPsi();
  }
}
