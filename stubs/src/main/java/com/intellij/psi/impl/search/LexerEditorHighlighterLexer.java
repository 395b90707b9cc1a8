// Stand-in for the platform's LexerEditorHighlighterLexer: a lexer that gives the tokens an editor highlighter
// coloured in the text it is started on.
package com.intellij.psi.impl.search;

import com.intellij.lexer.LexerBase;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;

/**
 * Replays an editor highlighter's tokens from the start offset, cut off at the end offset; the
 * highlighter is given the text only if it is not already initialized.
 */
public class LexerEditorHighlighterLexer extends LexerBase {
  private final EditorHighlighter myHighlighter;
  private final boolean myAlreadyInitializedHighlighter;
  private CharSequence myBuffer;
  private int myEnd;
  private HighlighterIterator myIterator;

  public LexerEditorHighlighterLexer(EditorHighlighter highlighter, boolean alreadyInitializedHighlighter) {
    myHighlighter = highlighter;
    myAlreadyInitializedHighlighter = alreadyInitializedHighlighter;
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    if (!myAlreadyInitializedHighlighter) myHighlighter.setText(buffer);
    myIterator = myHighlighter.createIterator(startOffset);
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myIterator.atEnd() || myIterator.getStart() >= myEnd ? null : myIterator.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myIterator.atEnd() ? myEnd : myIterator.getStart();
  }

  @Override
  public int getTokenEnd() {
    return myIterator.atEnd() ? myEnd : Math.min(myIterator.getEnd(), myEnd);
  }

  @Override
  public void advance() {
    myIterator.advance();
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
