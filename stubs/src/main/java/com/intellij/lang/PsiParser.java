// Stand-in for the platform's PsiParser: parses the builder's tokens into a tree under the root type.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiParser {
  ASTNode parse(IElementType root, PsiBuilder builder);
}
