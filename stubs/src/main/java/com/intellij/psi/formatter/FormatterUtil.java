// Stand-in for the platform's FormatterUtil: AST helpers of the formatters.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

public final class FormatterUtil {
  private FormatterUtil() {
  }

  public static boolean isWhitespaceOrEmpty(ASTNode node) {
    return node == null || node.getElementType() == TokenType.WHITE_SPACE || node.getPsi() instanceof PsiWhiteSpace ||
           node.getTextLength() == 0;
  }

  private static boolean isWhitespaceOrComment(ASTNode node) {
    return isWhitespaceOrEmpty(node) || node.getPsi() instanceof PsiComment;
  }

  /** The nearest sibling before the node that is not whitespace. */
  public static ASTNode getPreviousNonWhitespaceSibling(ASTNode node) {
    ASTNode prev = node.getTreePrev();
    while (prev != null && isWhitespaceOrEmpty(prev)) prev = prev.getTreePrev();
    return prev;
  }

  /** The nearest sibling after the node that is not whitespace. */
  public static ASTNode getNextNonWhitespaceSibling(ASTNode node) {
    ASTNode next = node.getTreeNext();
    while (next != null && isWhitespaceOrEmpty(next)) next = next.getTreeNext();
    return next;
  }

  /** Whether the nearest sibling before the node, whitespace and comments aside, is of the type. */
  public static boolean isPrecededBy(ASTNode node, IElementType expectedType) {
    ASTNode prev = node == null ? null : node.getTreePrev();
    while (prev != null && isWhitespaceOrComment(prev)) prev = prev.getTreePrev();
    return prev != null && prev.getElementType() == expectedType;
  }

  /** Whether the node's code is unfinished: its last child (whitespace and comments aside) is an error or unfinished. */
  public static boolean isIncomplete(ASTNode node) {
    ASTNode last = node;
    while (last != null) {
      if (last.getElementType() == TokenType.ERROR_ELEMENT || last.getPsi() instanceof PsiErrorElement) return true;
      ASTNode child = last.getLastChildNode();
      while (child != null && isWhitespaceOrComment(child)) child = child.getTreePrev();
      last = child;
    }
    return false;
  }
}
