package com.jetbrains.php.lang.lexer;

/**
 * A PHP lexer for text that may or may not begin with an open tag (injected PHP): text that begins with
 * "<?" is lexed as a PHP file, other text as PHP code from its start.
 */
public class PhpWithOptionalOpenTagLexer extends PhpLexer {
  private final PhpLexer myFileLexer = new PhpLexer(false);
  private boolean myWithTag;

  public PhpWithOptionalOpenTagLexer() {
    super(true);
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // a restart in state 0 keeps the mode of the whole text: its start, or the open tag it restarts at
    myWithTag = false;
    for (int i : new int[]{0, startOffset}) {
      while (i < endOffset && Character.isWhitespace(buffer.charAt(i))) i++;
      myWithTag |= initialState == 0 && i + 1 < endOffset && buffer.charAt(i) == '<' && buffer.charAt(i + 1) == '?';
    }
    if (myWithTag) myFileLexer.start(buffer, startOffset, endOffset, initialState);
    else super.start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public int getState() {
    return myWithTag ? myFileLexer.getState() : super.getState();
  }

  @Override
  public com.intellij.psi.tree.IElementType getTokenType() {
    return myWithTag ? myFileLexer.getTokenType() : super.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myWithTag ? myFileLexer.getTokenStart() : super.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myWithTag ? myFileLexer.getTokenEnd() : super.getTokenEnd();
  }

  @Override
  public void advance() {
    if (myWithTag) myFileLexer.advance();
    else super.advance();
  }

  @Override
  public CharSequence getBufferSequence() {
    return myWithTag ? myFileLexer.getBufferSequence() : super.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myWithTag ? myFileLexer.getBufferEnd() : super.getBufferEnd();
  }
}
