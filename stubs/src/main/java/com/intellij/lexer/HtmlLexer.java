// Stand-in for the platform's HtmlLexer: splits HTML text into XML tokens — tags with their names, attributes and
// quoted values, and the text between them (whitespace apart). Comments and processing instructions are text.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;

public class HtmlLexer extends LexerBase {
  private static final int TEXT = 0;
  private static final int IN_TAG = 1;
  private static final int AFTER_TAG_NAME_START = 2;
  private static final int IN_VALUE_DOUBLE = 3;
  private static final int IN_VALUE_SINGLE = 4;

  private final boolean myHighlightMode;
  private CharSequence myBuffer;
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;
  private int myState;
  private int myStateAtToken;

  public HtmlLexer() {
    this(false);
  }

  /**
   * Highlight mode is only stored and read back here and changes no token, whereas the platform's
   * lexer uses it for embedded script and style content.
   */
  public HtmlLexer(boolean highlightMode) {
    myHighlightMode = highlightMode;
  }

  public boolean isHighlightMode() {
    return myHighlightMode;
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myState = initialState;
    myTokenEnd = startOffset;
    locate();
  }

  private void locate() {
    myTokenStart = myTokenEnd;
    myStateAtToken = myState;
    if (myTokenStart >= myEnd) {
      myTokenType = null;
      return;
    }
    int i = myTokenStart;
    char c = myBuffer.charAt(i);
    switch (myState) {
      case IN_VALUE_DOUBLE, IN_VALUE_SINGLE -> {
        char quote = myState == IN_VALUE_DOUBLE ? '"' : '\'';
        if (c == quote) {
          myTokenType = XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER;
          myTokenEnd = i + 1;
          myState = IN_TAG;
        }
        else {
          while (i < myEnd && myBuffer.charAt(i) != quote) i++;
          myTokenType = XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN;
          myTokenEnd = i;
        }
      }
      case IN_TAG, AFTER_TAG_NAME_START -> {
        if (Character.isWhitespace(c)) {
          while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
          myTokenType = XmlTokenType.TAG_WHITE_SPACE;
          myTokenEnd = i;
        }
        else if (c == '>') {
          myTokenType = XmlTokenType.XML_TAG_END;
          myTokenEnd = i + 1;
          myState = TEXT;
        }
        else if (c == '/' && i + 1 < myEnd && myBuffer.charAt(i + 1) == '>') {
          myTokenType = XmlTokenType.XML_EMPTY_ELEMENT_END;
          myTokenEnd = i + 2;
          myState = TEXT;
        }
        else if (c == '=') {
          myTokenType = XmlTokenType.XML_EQ;
          myTokenEnd = i + 1;
        }
        else if (c == '"' || c == '\'') {
          myTokenType = XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER;
          myTokenEnd = i + 1;
          myState = c == '"' ? IN_VALUE_DOUBLE : IN_VALUE_SINGLE;
        }
        else {
          while (i < myEnd && isNameChar(myBuffer.charAt(i))) i++;
          if (i == myTokenStart) i++;
          // An unquoted attribute value after '=' comes out as XML_NAME here, while the platform's
          // lexer gives it XML_ATTRIBUTE_VALUE_TOKEN.
          myTokenType = myState == AFTER_TAG_NAME_START ? XmlTokenType.XML_TAG_NAME : XmlTokenType.XML_NAME;
          myTokenEnd = i;
          myState = IN_TAG;
        }
      }
      default -> {
        if (c == '<' && i + 1 < myEnd && isTagStart(myBuffer.charAt(i + 1))) {
          boolean end = myBuffer.charAt(i + 1) == '/';
          myTokenType = end ? XmlTokenType.XML_END_TAG_START : XmlTokenType.XML_START_TAG_START;
          myTokenEnd = i + (end ? 2 : 1);
          myState = AFTER_TAG_NAME_START;
        }
        else if (Character.isWhitespace(c)) {
          while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
          myTokenType = XmlTokenType.XML_REAL_WHITE_SPACE;
          myTokenEnd = i;
        }
        else {
          // Entity references such as "&amp;" stay inside data characters here; the platform's
          // lexer gives them entity reference tokens of their own.
          i++;
          while (i < myEnd && !Character.isWhitespace(myBuffer.charAt(i)) &&
                 !(myBuffer.charAt(i) == '<' && i + 1 < myEnd && isTagStart(myBuffer.charAt(i + 1)))) {
            i++;
          }
          myTokenType = XmlTokenType.XML_DATA_CHARACTERS;
          myTokenEnd = i;
        }
      }
    }
  }

  private static boolean isTagStart(char c) {
    return c == '/' || Character.isLetter(c);
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':' || c == '.';
  }

  @Override
  public int getState() {
    return myStateAtToken;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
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
    return myEnd;
  }
}
