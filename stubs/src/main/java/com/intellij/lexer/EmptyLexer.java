// Stand-in for the platform's EmptyLexer: the whole range is one plain-text token.
package com.intellij.lexer;

import com.intellij.psi.PlainTextTokenTypes;
import com.intellij.psi.tree.IElementType;

/**
 * The range is one token, none if empty; advance moves to its end; the state is always 0.
 */
public class EmptyLexer extends LexerBase {
  private CharSequence myBuffer;
  private int myStart;
  private int myEnd;

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myStart = startOffset;
    myEnd = endOffset;
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myStart < myEnd ? PlainTextTokenTypes.PLAIN_TEXT : null;
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public void advance() {
    myStart = myEnd;
  }

  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }
}
