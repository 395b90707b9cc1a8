// Stand-in for the platform's SharedImplUtil: the tree walks that node-backed PSI elements share.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.TreeElement;

public final class SharedImplUtil {
  private SharedImplUtil() {
  }

  public static PsiElement getParent(ASTNode node) {
    ASTNode parent = node.getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  public static PsiElement getFirstChild(ASTNode node) {
    ASTNode child = node.getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  public static PsiElement getLastChild(ASTNode node) {
    ASTNode child = node.getLastChildNode();
    return child == null ? null : child.getPsi();
  }

  public static PsiElement getNextSibling(ASTNode node) {
    ASTNode next = node.getTreeNext();
    return next == null ? null : next.getPsi();
  }

  public static PsiElement getPrevSibling(ASTNode node) {
    ASTNode prev = node.getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  public static PsiFile getContainingFile(ASTNode node) {
    FileElement root = node instanceof TreeElement ? ((TreeElement)node).getFileElement() : null;
    PsiElement psi = root == null ? null : root.getPsi();
    return psi instanceof PsiFile ? (PsiFile)psi : null;
  }

  public static PsiManager getManager(ASTNode node) {
    PsiFile file = getContainingFile(node);
    return file == null ? null : file.getManager();
  }

  /**
   * A copy of the node outside the node's file: as the platform keeps such a copy in a holder file, the copy is the
   * only content of a new file of the same language that no document or folder holds, so it still has a project and
   * its names resolve among themselves.
   */
  public static ASTNode copyIntoHolder(ASTNode node) {
    PsiFile file = getContainingFile(node);
    ASTNode copy = node.copyElement();
    if (file != null && copy instanceof TreeElement tree && !(copy instanceof FileElement)) {
      PsiFile holder = com.intellij.psi.PsiFileFactory.getInstance(file.getProject()).createFileFromText("_Dummy_", file.getLanguage(), "");
      if (holder != null && holder.getNode() instanceof FileElement root) root.rawAddChildren(tree);
    }
    return copy;
  }

  public static PsiElement findElementAt(ASTNode node, int offset) {
    ASTNode leaf = node.findLeafElementAt(offset);
    return leaf == null ? null : leaf.getPsi();
  }

  /** Adds copies of the nodes from first to last (siblings) to the node's children before the anchor node. */
  public static PsiElement addRange(ASTNode parent, PsiElement first, PsiElement last, ASTNode anchorBefore) {
    PsiElement added = null;
    for (PsiElement element = first; element != null; element = element.getNextSibling()) {
      ASTNode copy = element.getNode().copyElement();
      parent.addChild(copy, anchorBefore);
      if (added == null) added = copy.getPsi();
      if (element == last) break;
    }
    return added;
  }

  public static PsiElement replace(ASTNode node, PsiElement newElement) {
    ASTNode parent = node.getTreeParent();
    if (parent == null) throw new UnsupportedOperationException("Cannot replace a root element");
    ASTNode copy = newElement.getNode().copyElement();
    parent.replaceChild(node, copy);
    return copy.getPsi();
  }

  public static void delete(ASTNode node) {
    ASTNode parent = node.getTreeParent();
    if (parent != null) parent.removeChild(node);
  }
}
