// Stand-in for the platform's IndexPatternBuilder: how the to-do index finds the comments of a file type whose comments
// the language's own parser definition does not name (the lexer to run, the comment tokens, how many characters of a
// comment's start and end are not its text).
package com.intellij.psi.impl.search;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface IndexPatternBuilder {
  ExtensionPointName<IndexPatternBuilder> EP_NAME = ExtensionPointName.create("com.intellij.indexPatternBuilder");

  Lexer getIndexingLexer(PsiFile file);

  TokenSet getCommentTokenSet(PsiFile file);

  int getCommentStartDelta(IElementType tokenType);

  int getCommentEndDelta(IElementType tokenType);

  /** How many characters of the comment token's start are not its text, where the token's text tells. */
  default int getCommentStartDelta(IElementType tokenType, CharSequence tokenText) {
    return getCommentStartDelta(tokenType);
  }

  /** The characters a continuation line of a to-do item in such a comment may begin with. */
  default String getCharsAllowedInContinuationPrefix(IElementType tokenType) {
    return "";
  }
}
