// Stand-in for the JavaScript plug-in's lexer (driven by FlexAdapter): splits JavaScript text into white space,
// comments, string literals ('…', "…", `…`), words and single punctuation characters; that is all its parser reads.
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import static com.intellij.lang.javascript.JavascriptParserDefinition.*;

public class JavaScriptLexer implements FlexLexer {
  private CharSequence myBuffer;
  private int myEnd;
  private int myStart;
  private int myTokenEnd;

  /**
   * initialState is ignored here; a generated flex lexer starts in the state it is given.
   */
  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    myBuffer = buf;
    myTokenEnd = start;
    myEnd = end;
  }

  @Override
  public IElementType advance() {
    myStart = myTokenEnd;
    if (myStart >= myEnd) return null;
    char c = myBuffer.charAt(myStart);
    int i = myStart + 1;
    IElementType type;
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      type = TokenType.WHITE_SPACE;
    }
    else if (c == '/' && i < myEnd && myBuffer.charAt(i) == '/') {
      while (i < myEnd && myBuffer.charAt(i) != '\n') i++;
      type = COMMENT;
    }
    else if (c == '/' && i < myEnd && myBuffer.charAt(i) == '*') {
      int close = myBuffer.toString().indexOf("*/", i + 1);
      i = close < 0 || close + 2 > myEnd ? myEnd : close + 2;
      type = COMMENT;
    }
    else if (c == '"' || c == '\'' || c == '`') {
      while (i < myEnd && myBuffer.charAt(i) != c && (c == '`' || myBuffer.charAt(i) != '\n')) i += myBuffer.charAt(i) == '\\' ? 2 : 1;
      i = Math.min(myEnd, i < myEnd && myBuffer.charAt(i) == c ? i + 1 : i);
      type = STRING;
    }
    else if (Character.isJavaIdentifierPart(c)) {
      while (i < myEnd && Character.isJavaIdentifierPart(myBuffer.charAt(i))) i++;
      type = WORD;
    }
    else {
      type = PUNCTUATION;
    }
    myTokenEnd = i;
    return type;
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  /** One state: the lexer keeps none between tokens. */
  @Override
  public void yybegin(int state) {
  }

  @Override
  public int yystate() {
    return 0;
  }
}
