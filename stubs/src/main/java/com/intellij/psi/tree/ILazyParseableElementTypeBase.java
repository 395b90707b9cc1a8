// Stand-in for the platform's ILazyParseableElementTypeBase: a token type whose text is parsed into a subtree
// of its own (here when the tree is built).
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;

public interface ILazyParseableElementTypeBase {
  /** Parses the chameleon's text; returns the first node of the subtree, its siblings following. */
  ASTNode parseContents(ASTNode chameleon);
}
