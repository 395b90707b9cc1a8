// Stand-in for the platform's RegExpLexer: splits a regular expression into its tokens: characters and escapes,
// character classes ([...] with ranges, and \d, \w, ... ), groups, alternation, anchors, quantifiers, back references;
// in comment mode white space and #-comments up to the line's end are left out of the pattern.
package org.intellij.lang.regexp;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.EnumSet;

public class RegExpLexer extends LexerBase {
  private static final int IN_CLASS = 1;
  private static final int CLASS_START = 2;

  private final boolean myCommentMode;
  private CharSequence myBuffer;
  private int myEnd;
  private int myStart;
  private int myTokenEnd;
  private int myState;
  private IElementType myType;

  /**
   * Only COMMENT_MODE is read here; in the platform's lexer, capabilities also switch forms such
   * as POSIX brackets, octal and hex escapes and PCRE references.
   */
  public RegExpLexer(EnumSet<RegExpCapability> capabilities) {
    myCommentMode = capabilities.contains(RegExpCapability.COMMENT_MODE);
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    myState = initialState;
    advance();
  }

  private char at(int i) {
    return i < myEnd ? myBuffer.charAt(i) : 0;
  }

  @Override
  public void advance() {
    myStart = myTokenEnd;
    if (myStart >= myEnd) {
      myType = null;
      return;
    }
    char c = at(myStart);
    myTokenEnd = myStart + 1;
    boolean classStart = (myState & CLASS_START) != 0;
    myState &= ~CLASS_START;
    if (c == '\\') {
      escape();
    }
    else if ((myState & IN_CLASS) != 0) {
      inClass(c, classStart);
    }
    else if (myCommentMode && Character.isWhitespace(c)) {
      while (Character.isWhitespace(at(myTokenEnd)) && myTokenEnd < myEnd) myTokenEnd++;
      myType = TokenType.WHITE_SPACE;
    }
    else if (myCommentMode && c == '#') {
      while (myTokenEnd < myEnd && at(myTokenEnd) != '\n') myTokenEnd++;
      myType = RegExpTT.COMMENT;
    }
    else if (c == '(') {
      group();
    }
    else if (c == '[') {
      myState |= IN_CLASS | CLASS_START;
      if (at(myTokenEnd) == '^') myTokenEnd++;
      myType = RegExpTT.CLASS_BEGIN;
    }
    else if (c == '{' && quantifierEnd() > 0) {
      myType = RegExpTT.LBRACE;
    }
    else {
      myType = switch (c) {
        case ')' -> RegExpTT.GROUP_END;
        case '|' -> RegExpTT.UNION;
        case '^' -> RegExpTT.CARET;
        case '$' -> RegExpTT.DOLLAR;
        case '.' -> RegExpTT.DOT;
        case '*' -> RegExpTT.STAR;
        case '+' -> RegExpTT.PLUS;
        case '?' -> RegExpTT.QUEST;
        default -> quantifierPart(c);
      };
    }
  }

  /** The end of a "{n}", "{n,}", "{n,m}" or "{,m}" quantifier that starts at the current '{', or 0 where none does. */
  private int quantifierEnd() {
    int i = myStart + 1;
    while (Character.isDigit(at(i))) i++;
    if (at(i) == ',') i++;
    while (Character.isDigit(at(i))) i++;
    return at(i) == '}' && i > myStart + 1 ? i + 1 : 0;
  }

  /** A number, comma or '}' of a quantifier being lexed, else a plain character. */
  private IElementType quantifierPart(char c) {
    int open = myStart - 1;
    while (open >= 0 && (Character.isDigit(myBuffer.charAt(open)) || myBuffer.charAt(open) == ',')) open--;
    boolean inQuantifier = open >= 0 && myBuffer.charAt(open) == '{' && (open == 0 || myBuffer.charAt(open - 1) != '\\');
    if (inQuantifier && Character.isDigit(c)) {
      while (Character.isDigit(at(myTokenEnd))) myTokenEnd++;
      return RegExpTT.NUMBER;
    }
    if (inQuantifier && c == ',') return RegExpTT.COMMA;
    if (inQuantifier && c == '}') return RegExpTT.RBRACE;
    return RegExpTT.CHARACTER;
  }

  private void group() {
    if (at(myTokenEnd) != '?') {
      myType = RegExpTT.GROUP_BEGIN;
      return;
    }
    char next = at(myTokenEnd + 1);
    if (next == '#') {
      while (myTokenEnd < myEnd && at(myTokenEnd) != ')') myTokenEnd++;
      myTokenEnd = Math.min(myTokenEnd + 1, myEnd);
      myType = RegExpTT.COMMENT;
      return;
    }
    // A whole "(?<name>" or "(?P<name>" is one NAMED_GROUP token here, where the platform's lexer
    // gives the opening, the NAME and the closing '>' as separate tokens.
    int name = next == 'P' && at(myTokenEnd + 2) == '<' ? myTokenEnd + 3
             : (next == '<' || next == '\'') && Character.isLetter(at(myTokenEnd + 2)) ? myTokenEnd + 2 : -1;
    if (name > 0) {
      while (Character.isLetterOrDigit(at(name)) || at(name) == '_') name++;
      myTokenEnd = Math.min(name + 1, myEnd);
      myType = RegExpTT.NAMED_GROUP;
      return;
    }
    // (?: (?= (?! (?<= (?<! (?> and inline options such as (?i: are groups that capture nothing
    myTokenEnd++;
    while (myTokenEnd < myEnd && "=!<>:-imsxUXJ".indexOf(at(myTokenEnd)) >= 0 && at(myTokenEnd - 1) != ':') myTokenEnd++;
    // Inline options are part of this one token, unlike the platform's lexer, which gives them
    // their own options tokens.
    myType = RegExpTT.NON_CAPT_GROUP;
  }

  private void inClass(char c, boolean classStart) {
    if (c == ']' && !classStart) {
      myState &= ~IN_CLASS;
      myType = RegExpTT.CLASS_END;
    }
    else if (c == '[' && at(myTokenEnd) == ':') {
      int close = myTokenEnd + 1;
      while (Character.isLetter(at(close))) close++;
      boolean posix = at(close) == ':' && at(close + 1) == ']';
      myTokenEnd = posix ? close + 2 : myTokenEnd;
      myType = posix ? RegExpTT.CHAR_CLASS : RegExpTT.CHARACTER;
    }
    else {
      myType = c == '-' && !classStart && at(myTokenEnd) != ']' ? RegExpTT.MINUS : RegExpTT.CHARACTER;
    }
  }

  private void escape() {
    char c = at(myTokenEnd);
    if (myTokenEnd >= myEnd) {
      myType = RegExpTT.CHARACTER;
      return;
    }
    myTokenEnd++;
    if ("dDwWsShHvVR".indexOf(c) >= 0) {
      myType = RegExpTT.CHAR_CLASS;
    }
    else if (c == 'p' || c == 'P') {
      // \p{...} is one CHAR_CLASS token here; the platform's lexer splits it into PROPERTY, brace
      // and name tokens.
      if (at(myTokenEnd) == '{') {
        while (myTokenEnd < myEnd && at(myTokenEnd) != '}') myTokenEnd++;
        myTokenEnd = Math.min(myTokenEnd + 1, myEnd);
      }
      else if (myTokenEnd < myEnd) {
        myTokenEnd++;
      }
      myType = RegExpTT.CHAR_CLASS;
    }
    else if ("bBAzZG".indexOf(c) >= 0 && (myState & IN_CLASS) == 0) {
      myType = RegExpTT.BOUNDARY;
    }
    else if (c >= '1' && c <= '9' && (myState & IN_CLASS) == 0) {
      while (Character.isDigit(at(myTokenEnd))) myTokenEnd++;
      myType = RegExpTT.BACKREF;
    }
    else if (c == 'k' && (at(myTokenEnd) == '<' || at(myTokenEnd) == '{' || at(myTokenEnd) == '\'')) {
      char close = at(myTokenEnd) == '<' ? '>' : at(myTokenEnd) == '{' ? '}' : '\'';
      do myTokenEnd++; while (myTokenEnd < myEnd && at(myTokenEnd - 1) != close);
      myType = RegExpTT.BACKREF;
    }
    else if ("ntrfae".indexOf(c) >= 0) {
      myType = RegExpTT.ESC_CTRL_CHARACTER;
    }
    else if (c == 'c' && myTokenEnd < myEnd) {
      myTokenEnd++;
      myType = RegExpTT.CTRL;
    }
    else if (c == 'x' || c == '0') {
      if (c == 'x' && at(myTokenEnd) == '{') {
        while (myTokenEnd < myEnd && at(myTokenEnd) != '}') myTokenEnd++;
        myTokenEnd = Math.min(myTokenEnd + 1, myEnd);
      }
      else {
        int digits = c == 'x' ? 2 : 3;
        while (digits-- > 0 && Character.digit(at(myTokenEnd), c == 'x' ? 16 : 8) >= 0) myTokenEnd++;
      }
      myType = RegExpTT.ESC_CHARACTER;
    }
    else if (Character.isLetterOrDigit(c)) {
      myType = RegExpTT.REDUNDANT_ESCAPE;
    }
    else {
      myType = RegExpTT.ESC_CHARACTER;
    }
  }

  @Override
  public int getState() {
    return myState;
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
    return myTokenEnd;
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
