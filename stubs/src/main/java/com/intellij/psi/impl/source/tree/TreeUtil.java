// Stand-in for the platform's TreeUtil: walks of the syntax tree (siblings, children, leaves).
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public final class TreeUtil {
  private TreeUtil() {
  }

  public static ASTNode findSibling(ASTNode start, IElementType type) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (node.getElementType() == type) return node;
    }
    return null;
  }

  public static ASTNode findSibling(ASTNode start, TokenSet types) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (types.contains(node.getElementType())) return node;
    }
    return null;
  }

  public static ASTNode findSiblingBackward(ASTNode start, IElementType type) {
    for (ASTNode node = start; node != null; node = node.getTreePrev()) {
      if (node.getElementType() == type) return node;
    }
    return null;
  }

  public static ASTNode findChildBackward(ASTNode parent, IElementType type) {
    return findSiblingBackward(parent.getLastChildNode(), type);
  }

  public static ASTNode findParent(ASTNode node, IElementType type) {
    for (ASTNode parent = node.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      if (parent.getElementType() == type) return parent;
    }
    return null;
  }

  /**
   * Only first children are followed. If an inner node with no children is the first child, this
   * stub gives null, where the platform's version goes on to that node's next sibling.
   */
  public static LeafElement findFirstLeaf(ASTNode node) {
    ASTNode leaf = node;
    while (leaf.getFirstChildNode() != null) leaf = leaf.getFirstChildNode();
    return leaf instanceof LeafElement ? (LeafElement)leaf : null;
  }

  public static ASTNode findLastLeaf(ASTNode node) {
    ASTNode leaf = node;
    while (leaf.getLastChildNode() != null) leaf = leaf.getLastChildNode();
    return leaf instanceof LeafElement ? leaf : null;
  }

  public static ASTNode nextLeaf(ASTNode node) {
    for (ASTNode current = node; current != null; current = current.getTreeParent()) {
      for (ASTNode next = current.getTreeNext(); next != null; next = next.getTreeNext()) {
        ASTNode leaf = findFirstLeaf(next);
        if (leaf != null) return leaf;
      }
    }
    return null;
  }

  public static ASTNode prevLeaf(ASTNode node) {
    for (ASTNode current = node; current != null; current = current.getTreeParent()) {
      for (ASTNode prev = current.getTreePrev(); prev != null; prev = prev.getTreePrev()) {
        ASTNode leaf = findLastLeaf(prev);
        if (leaf != null) return leaf;
      }
    }
    return null;
  }
}
