// Stand-in for the platform's PlainSyntaxHighlighter: plain text, one token and no colours.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.EmptyLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

public class PlainSyntaxHighlighter extends SyntaxHighlighterBase {
  @Override
  public Lexer getHighlightingLexer() {
    return new EmptyLexer();
  }

  @Override
  public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
    // Empty in this stub; the platform gives the plain text colour key.
    return EMPTY;
  }
}
