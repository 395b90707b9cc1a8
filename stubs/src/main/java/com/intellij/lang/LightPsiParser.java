// Stand-in for the platform's LightPsiParser: a parser that only marks the builder's tokens, leaving the tree to the builder.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface LightPsiParser {
  void parseLight(IElementType root, PsiBuilder builder);
}
