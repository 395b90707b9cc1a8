package com.jetbrains.php.lang.documentation.phpdoc.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/**
 * The lexer of a PhpDoc comment's text: its start and end (the first "*\/": the highlighting lexer hands it the rest of
 * the file, and it ends there), the asterisks that begin its lines, tag names (with their backslash-separated parts,
 * "@Assert\Length"), the braces around an inline tag ("{@inheritDoc}"),
 * and on a tag's line the names, variables and punctuation of the tag's value (a "\" between the parts of a
 * qualified name is the PHP namespace separator, "::" between a class and a member is DOC_STATIC). Other text is
 * split at white space: a word is DOC_IDENTIFIER, anything else DOC_TEXT; a line that begins with no asterisk (the
 * code below an unclosed comment) is DOC_IGNORED.
 */
public class PhpDocLexer extends LexerBase implements PhpDocTokenTypes {
  private CharSequence myBuffer;
  private int myStart;
  private int myEnd;
  private int myBufferStart;
  private int myBufferEnd;
  private IElementType myType;
  /**
   * Only at a line's start is "*" a DOC_LEADING_ASTERISK and unmarked text DOC_IGNORED.
   */
  private boolean myLineStart;
  /**
   * Set by a tag name; a line break clears it unless braces are still open.
   */
  private boolean myInTag;
  /** In an inline tag, which its "}" ends. */
  private boolean myInline;
  /** The braces of a tag's value still open: a shape ("array{" ... "}") goes on over the next lines. */
  private int myBraces;

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    // The state bits match getState: 1 is a line start, 2 in a tag, 4 in an inline tag, and the
    // brace count runs from bit 3 up. For example, 19 is a line start in a tag with 2 braces open.
    myEnd = myBufferStart = startOffset;
    myBufferEnd = endOffset;
    myLineStart = (initialState & 1) != 0;
    myInTag = (initialState & 2) != 0;
    myInline = (initialState & 4) != 0;
    myBraces = initialState >> 3;
    locate();
  }

  private char at(int i) {
    // 0 past the end matches none of the tested characters, so lookahead such as at(s + 2) needs
    // no bounds check.
    return i < myBufferEnd ? myBuffer.charAt(i) : 0;
  }

  private static boolean isWordChar(char c) {
    // "-" joins words ("property-read"), and so does any non-ASCII character.
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c >= 0x80;
  }

  private void locate() {
    myStart = myEnd;
    if (myStart >= myBufferEnd) {
      myType = null;
      return;
    }
    int s = myStart;
    char c = at(s);
    if (s == myBufferStart && c == '/' && at(s + 1) == '*' && at(s + 2) == '*') {
      token(s + 3, DOC_COMMENT_START);
      return;
    }
    if (isEnd(s)) {
      myBufferEnd = s + 2;
      token(s + 2, DOC_COMMENT_END);
      return;
    }
    if (Character.isWhitespace(c)) {
      int i = s;
      while (i < myBufferEnd && Character.isWhitespace(at(i))) {
        if (at(i) == '\n') {
          myLineStart = true;
          // A shape's lines stay part of the tag's value while its braces are open.
          myInTag = myBraces > 0;
        }
        i++;
      }
      token(i, WHITE_SPACE);
      return;
    }
    // Only one asterisk leads a line; a second one is lexed as text.
    if (myLineStart && c == '*' && at(s + 1) != '/') {
      myLineStart = false;
      token(s + 1, DOC_LEADING_ASTERISK);
      return;
    }
    // Kept for the DOC_IGNORED test below, since the flag is cleared here.
    boolean lineStart = myLineStart;
    myLineStart = false;
    if (isInlineTagStart(s)) {
      myInline = true;
      token(s + 1, DOC_LBRACE);
      return;
    }
    // A new tag starts with no braces open; ":" and a "\" before a letter stay in its name.
    if (c == '@' && Character.isLetter(at(s + 1))) {
      int i = s + 1;
      while (i < myBufferEnd && (isWordChar(at(i)) || at(i) == ':' || at(i) == '\\' && Character.isLetter(at(i + 1)))) i++;
      myInTag = true;
      myBraces = 0;
      token(i, DOC_TAG_NAME);
      return;
    }
    // With braces open, "}" closes the shape, not the inline tag: "{@see array{a: int}}" closes
    // the tag at the last "}".
    if (myInline && c == '}' && myBraces == 0) {
      myInline = myInTag = false;
      token(s + 1, DOC_RBRACE);
      return;
    }
    // The trailing white-space trim stops at s at the latest, since the token's first character is
    // not white space.
    if (!myInTag && lineStart) {
      int i = s;
      while (i < myBufferEnd && at(i) != '\n' && !isEnd(i)) i++;
      while (Character.isWhitespace(at(i - 1))) i--;
      token(i, DOC_IGNORED);
      return;
    }
    if (!myInTag) {
      int i = s;
      boolean word = Character.isLetter(c) || c == '_';
      // Stops at white space, the comment's end, an inline tag's start or an inline "}", so each
      // of those becomes a token of its own. A word must start with a letter or "_" and hold only
      // word characters.
      while (i < myBufferEnd && !Character.isWhitespace(at(i)) && !isEnd(i) && !isInlineTagStart(i) && !(myInline && at(i) == '}')) {
        word &= isWordChar(at(i));
        i++;
      }
      token(i, word ? DOC_IDENTIFIER : DOC_TEXT);
      return;
    }
    // "-" ends a variable, so "$a->b" gives "$a".
    if (c == '$' && isWordChar(at(s + 1))) {
      int i = s + 1;
      while (i < myBufferEnd && isWordChar(at(i)) && at(i) != '-') i++;
      token(i, DOC_VARIABLE);
      return;
    }
    // A quote after a word character is an apostrophe ("it's"), not a string. An unclosed string
    // ends at the line's or the comment's end.
    if ((c == '\'' || c == '"') && !isWordChar(at(s - 1))) {
      int i = s + 1;
      while (i < myBufferEnd && at(i) != c && at(i) != '\n' && !isEnd(i)) i++;
      token(at(i) == c ? i + 1 : i, DOC_STRING);
      return;
    }
    if (c == '\\') {
      token(s + 1, PhpTokenTypes.NAMESPACE_RESOLUTION);
      return;
    }
    if (c == ':' && at(s + 1) == ':') {
      token(s + 2, DOC_STATIC);
      return;
    }
    int url = urlEnd(s);
    if (url > s) {
      token(url, DOC_URL);
      return;
    }
    if (isWordChar(c)) {
      int i = s;
      while (i < myBufferEnd && isWordChar(at(i))) i++;
      token(i, DOC_IDENTIFIER);
      return;
    }
    // The position in this string indexes the types array, so both must keep the same order.
    int single = "|&()[]{}<>,.?".indexOf(c);
    if (single >= 0) {
      IElementType[] types = {DOC_PIPE, DOC_AMPERSAND, DOC_LPAREN, DOC_RPAREN, DOC_LBRACKET, DOC_RBRACKET, DOC_LBRACE, DOC_RBRACE,
        DOC_LAB, DOC_RAB, DOC_COMMA, DOC_DOT, DOC_QUESTION_MARK};
      // Braces are counted only in a tag's value, and the count never drops below zero.
      if (c == '{') myBraces++;
      else if (c == '}' && myBraces > 0) myBraces--;
      token(s + 1, types[single]);
      return;
    }
    token(s + 1, DOC_TEXT);
  }

  /** The end of a URL ("scheme://..." up to whitespace) that starts at s, or s where none does. */
  private int urlEnd(int s) {
    int i = s;
    while (i < myBufferEnd && Character.isLetter(at(i))) i++;
    if (i == s || at(i) != ':' || at(i + 1) != '/' || at(i + 2) != '/') return s;
    while (i < myBufferEnd && !Character.isWhitespace(at(i)) && !isEnd(i) && !(myInline && at(i) == '}')) i++;
    return i;
  }

  /** The comment's end ("*\/") starts at i. */
  private boolean isEnd(int i) {
    return at(i) == '*' && at(i + 1) == '/';
  }

  /** An inline tag's "{@name" starts at i. */
  private boolean isInlineTagStart(int i) {
    return at(i) == '{' && at(i + 1) == '@' && Character.isLetter(at(i + 2));
  }

  private void token(int end, IElementType type) {
    myEnd = end;
    myType = type;
  }

  @Override
  public int getState() {
    return (myLineStart ? 1 : 0) | (myInTag ? 2 : 0) | (myInline ? 4 : 0) | myBraces << 3;
  }

  @Override
  public IElementType getTokenType() {
    return myType;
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
