// Stand-in for the platform's LighterASTNode: a node of a light syntax tree — its type and where it lies in the text.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface LighterASTNode {
  IElementType getTokenType();

  int getStartOffset();

  int getEndOffset();
}
