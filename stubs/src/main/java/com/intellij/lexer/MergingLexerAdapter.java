// Stand-in for the platform's MergingLexerAdapter: joins runs of neighbouring tokens of the same type, for the
// types in a set, into one token; a subclass may join otherwise through its merge function.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class MergingLexerAdapter extends LexerBase {
  private final Lexer myOriginal;
  private final TokenSet myTokensToMerge;
  private IElementType myTokenType;
  private int myTokenStart;
  private int myState;

  public MergingLexerAdapter(Lexer original, TokenSet tokensToMerge) {
    myOriginal = original;
    myTokensToMerge = tokensToMerge;
  }

  public Lexer getOriginal() {
    return myOriginal;
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myOriginal.start(buffer, startOffset, endOffset, initialState);
    myTokenType = null;
  }

  private void locateToken() {
    if (myTokenType != null) return;
    myTokenType = myOriginal.getTokenType();
    myTokenStart = myOriginal.getTokenStart();
    myState = myOriginal.getState();
    if (myTokenType == null) return;
    myOriginal.advance();
    myTokenType = getMergeFunction().merge(myTokenType, myOriginal);
  }

  /** By default: a token of a type in the set swallows the following tokens of its type. */
  public MergeFunction getMergeFunction() {
    return (type, originalLexer) -> {
      if (myTokensToMerge.contains(type)) {
        while (originalLexer.getTokenType() == type) originalLexer.advance();
      }
      return type;
    };
  }

  @Override
  public int getState() {
    locateToken();
    return myState;
  }

  @Override
  public IElementType getTokenType() {
    locateToken();
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    locateToken();
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    locateToken();
    if (myTokenType == null) return myTokenStart;
    return myOriginal.getTokenType() == null ? myOriginal.getBufferEnd() : myOriginal.getTokenStart();
  }

  @Override
  public void advance() {
    locateToken();
    myTokenType = null;
  }

  @Override
  public CharSequence getBufferSequence() {
    return myOriginal.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myOriginal.getBufferEnd();
  }
}
