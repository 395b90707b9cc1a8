// Stand-in for the platform's JSON lexer: splits JSON text into punctuation, strings, numbers, true/false/null and
// white space (anything else is a bad character).
package com.intellij.json;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import static com.intellij.json.JsonElementTypes.*;

public class JsonLexer extends LexerBase {
  private CharSequence myBuffer;
  private int myEnd;
  private int myStart;
  private int myTokenEnd;
  private IElementType myType;

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public void advance() {
    myStart = myTokenEnd;
    if (myStart >= myEnd) {
      myType = null;
      return;
    }
    char c = myBuffer.charAt(myStart);
    int i = myStart + 1;
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      myType = TokenType.WHITE_SPACE;
    }
    else if (c == '"') {
      while (i < myEnd && myBuffer.charAt(i) != '"' && myBuffer.charAt(i) != '\n') i += myBuffer.charAt(i) == '\\' ? 2 : 1;
      i = Math.min(myEnd, i < myEnd && myBuffer.charAt(i) == '"' ? i + 1 : i);
      myType = DOUBLE_QUOTED_STRING;
    }
    else if (c == '-' || Character.isDigit(c)) {
      while (i < myEnd && (Character.isDigit(myBuffer.charAt(i)) || "+-.eE".indexOf(myBuffer.charAt(i)) >= 0)) i++;
      myType = NUMBER;
    }
    else if (Character.isLetter(c)) {
      while (i < myEnd && Character.isLetterOrDigit(myBuffer.charAt(i))) i++;
      String word = myBuffer.subSequence(myStart, i).toString();
      // A word other than true, false or null is a bad character here, while the platform's JSON
      // lexer reads it as an identifier.
      myType = word.equals("true") ? TRUE : word.equals("false") ? FALSE : word.equals("null") ? NULL : TokenType.BAD_CHARACTER;
    }
    else {
      myType = switch (c) {
        case '{' -> L_CURLY;
        case '}' -> R_CURLY;
        case '[' -> L_BRACKET;
        case ']' -> R_BRACKET;
        case ':' -> COLON;
        case ',' -> COMMA;
        // A single quote or a slash ends here as a bad character, while the platform's lexer reads
        // single-quoted strings and line and block comments.
        default -> TokenType.BAD_CHARACTER;
      };
    }
    myTokenEnd = i;
  }

  @Override
  public int getState() {
    return 0;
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
