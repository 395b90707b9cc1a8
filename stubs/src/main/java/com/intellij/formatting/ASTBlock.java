// Stand-in for the platform's ASTBlock: a formatting block made for an AST node.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public interface ASTBlock extends Block {
  ASTNode getNode();

  static ASTNode getNode(Block block) {
    return block instanceof ASTBlock astBlock ? astBlock.getNode() : null;
  }

  static IElementType getElementType(Block block) {
    ASTNode node = getNode(block);
    return node != null ? node.getElementType() : null;
  }

  static PsiElement getPsiElement(Block block) {
    ASTNode node = getNode(block);
    return node != null ? node.getPsi() : null;
  }
}
