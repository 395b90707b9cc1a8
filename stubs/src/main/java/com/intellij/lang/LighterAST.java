// Stand-in for the platform's LighterAST: a light syntax tree — its root and each node's parent and children. The one
// here (of) stands over a file's AST.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

public abstract class LighterAST {
  public abstract LighterASTNode getRoot();

  public abstract LighterASTNode getParent(LighterASTNode node);

  public abstract List<LighterASTNode> getChildren(LighterASTNode node);

  /** The light tree over the AST whose root is given. */
  public static LighterAST of(ASTNode root) {
    return new LighterAST() {
      @Override
      public LighterASTNode getRoot() {
        return wrap(root);
      }

      @Override
      public LighterASTNode getParent(LighterASTNode node) {
        ASTNode parent = ((Node)node).myNode.getTreeParent();
        return parent == null ? null : wrap(parent);
      }

      @Override
      public List<LighterASTNode> getChildren(LighterASTNode node) {
        List<LighterASTNode> children = new ArrayList<>();
        for (ASTNode child = ((Node)node).myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) children.add(wrap(child));
        return children;
      }
    };
  }

  /**
   * Each call wraps anew and Node has no equals, so two wraps of one AST node are unequal, unlike
   * the platform's tree-backed wrappers.
   */
  private static LighterASTNode wrap(ASTNode node) {
    return node.getFirstChildNode() == null ? new TokenNode(node) : new Node(node);
  }

  private static class Node implements LighterASTNode {
    final ASTNode myNode;

    Node(ASTNode node) {
      myNode = node;
    }

    @Override
    public IElementType getTokenType() {
      return myNode.getElementType();
    }

    @Override
    public int getStartOffset() {
      return myNode.getStartOffset();
    }

    @Override
    public int getEndOffset() {
      return myNode.getStartOffset() + myNode.getTextLength();
    }
  }

  private static final class TokenNode extends Node implements LighterASTTokenNode {
    TokenNode(ASTNode node) {
      super(node);
    }

    @Override
    public CharSequence getText() {
      return myNode.getChars();
    }
  }
}
