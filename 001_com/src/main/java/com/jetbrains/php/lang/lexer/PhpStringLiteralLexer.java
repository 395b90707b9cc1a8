package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;

/**
 * Splits the text of a string literal into its plain pieces (of the literal's own token type) and its escape
 * sequences. In a single-quoted literal only \\ and \' are escapes; in a double-quoted one (and a heredoc)
 * also \n \t \r \v \e \f \$ \" and octal, \x hex and unicode escapes (backslash, "u{", hex digits, "}"). A backslash before any other
 * character is plain text, as PHP reads it.
 */
public class PhpStringLiteralLexer extends LexerBase {
  public static final int SINGLE_QUOTED = 1;
  public static final int DOUBLE_QUOTED = 2;

  private final IElementType myOriginalLiteralToken;
  /**
   * Any value other than SINGLE_QUOTED lexes as double-quoted.
   */
  private final int myMode;
  private CharSequence myBuffer;
  private int myStart;
  private int myEnd;
  private int myBufferEnd;
  private IElementType myTokenType;

  /** @param mode SINGLE_QUOTED (1) or DOUBLE_QUOTED (2) */
  public PhpStringLiteralLexer(IElementType originalLiteralToken, int mode) {
    myOriginalLiteralToken = originalLiteralToken;
    myMode = mode;
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    // myEnd is set to the start so that locate begins the first token there. initialState is
    // ignored, since the lexer has no state.
    myEnd = startOffset;
    myBufferEnd = endOffset;
    locate();
  }

  private void locate() {
    myStart = myEnd;
    // At the end of the range the token type is null, which ends lexing.
    if (myStart >= myBufferEnd) {
      myTokenType = null;
      return;
    }
    int escapeEnd = escapeEnd(myStart);
    if (escapeEnd > myStart) {
      myEnd = escapeEnd;
      myTokenType = isValidEscape(myStart, escapeEnd)
                    ? StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN
                    : myBuffer.charAt(myStart + 1) == 'u'
                      ? StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN
                      : StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN;
      return;
    }
    // Plain text runs up to the next escape. Its first character is taken even when it is a
    // backslash, since no escape starts there: "\q" is plain text.
    int i = myStart + 1;
    while (i < myBufferEnd && escapeEnd(i) == i) i++;
    myEnd = i;
    myTokenType = myOriginalLiteralToken;
  }

  private char at(int i) {
    // Returns 0 past the range, so lookahead never reads beyond it and fails every digit and '}'
    // test.
    return i < myBufferEnd ? myBuffer.charAt(i) : 0;
  }

  /** The end of the escape sequence that starts at i, or i where none does. */
  private int escapeEnd(int i) {
    // A backslash as the last character is plain text.
    if (at(i) != '\\' || i + 1 >= myBufferEnd) return i;
    char c = at(i + 1);
    if (myMode == SINGLE_QUOTED) return c == '\\' || c == '\'' ? i + 2 : i;
    if ("ntrvef\\$\"".indexOf(c) >= 0) return i + 2;
    if (c >= '0' && c <= '7') {
      // Takes up to three octal digits: \101 ends at i + 4 and \1 at i + 2.
      int end = i + 1;
      while (end < i + 4 && at(end) >= '0' && at(end) <= '7') end++;
      return end;
    }
    if (c == 'x' && Character.digit(at(i + 2), 16) >= 0) {
      // Takes one or two hex digits: \x41 ends at i + 4 and \x4 at i + 3. A \x with no hex digit
      // after it is plain text.
      return Character.digit(at(i + 3), 16) >= 0 ? i + 4 : i + 3;
    }
    if (c == 'u' && at(i + 2) == '{') {
      int end = i + 3;
      while (end < myBufferEnd && at(end) != '}' && at(end) != '\\' && at(end) != '"') end++;
      return at(end) == '}' ? end + 1 : end;
    }
    return i;
  }

  private boolean isValidEscape(int start, int end) {
    if (myMode == SINGLE_QUOTED || at(start + 1) != 'u') return true;
    if (at(end - 1) != '}' || end - start < 5) return false;
    // Only the characters between '{' and '}' must be hex digits.
    for (int i = start + 3; i < end - 1; i++) {
      if (Character.digit(at(i), 16) < 0) return false;
    }
    return true;
  }

  @Override
  public int getState() {
    // Always 0, so restarting at any offset gives the same tokens.
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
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
    locate();
  }

  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }
}
