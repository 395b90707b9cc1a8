/*
 * Defines the tokens that PhpDocLexer emits and PhpDocParser consumes. Both implement this
 * interface, so they use the constants unqualified. Each constant is its own PhpDocElementType,
 * except WHITE_SPACE and the leading-asterisk alias.
 */
package com.jetbrains.php.lang.documentation.phpdoc.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;

/**
 * The token types of the inside of a PhpDoc comment.
 */
public interface PhpDocTokenTypes {
  /**
   * This is the platform's shared whitespace type, not a doc type, so the gaps between doc tokens
   * are handled like any other whitespace.
   */
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;
  IElementType DOC_COMMENT_START = new PhpDocElementType("DOC_COMMENT_START");
  IElementType DOC_COMMENT_END = new PhpDocElementType("DOC_COMMENT_END");
  /**
   * The lexer gives this only to a "*" that begins a line and is not followed by "/". A line
   * without one that is outside a tag becomes DOC_IGNORED instead.
   */
  IElementType DOC_LEADING_ASTERISK = new PhpDocElementType("DOC_LEADING_ASTERISK");
  IElementType DOC_WHITESPACE = new PhpDocElementType("DOC_WHITESPACE");
  IElementType DOC_TAG_NAME = new PhpDocElementType("DOC_TAG_NAME");
  IElementType DOC_TEXT = new PhpDocElementType("DOC_TEXT");
  /**
   * A run of word characters that begins with a letter or underscore; any other run up to
   * whitespace is DOC_TEXT.
   */
  IElementType DOC_IDENTIFIER = new PhpDocElementType("DOC_IDENTIFIER");
  IElementType DOC_VARIABLE = new PhpDocElementType("DOC_VARIABLE");
  IElementType DOC_PIPE = new PhpDocElementType("DOC_PIPE");
  IElementType DOC_AMPERSAND = new PhpDocElementType("DOC_AMPERSAND");
  IElementType DOC_LPAREN = new PhpDocElementType("DOC_LPAREN");
  IElementType DOC_RPAREN = new PhpDocElementType("DOC_RPAREN");
  IElementType DOC_LBRACKET = new PhpDocElementType("DOC_LBRACKET");
  IElementType DOC_RBRACKET = new PhpDocElementType("DOC_RBRACKET");
  /**
   * This covers both the "{" before an inline tag and a shape's "{". The parser tells an inline
   * tag by the DOC_LBRACE just before its name.
   */
  IElementType DOC_LBRACE = new PhpDocElementType("DOC_LBRACE");
  IElementType DOC_RBRACE = new PhpDocElementType("DOC_RBRACE");
  IElementType DOC_LAB = new PhpDocElementType("DOC_LAB");
  IElementType DOC_RAB = new PhpDocElementType("DOC_RAB");
  IElementType DOC_COMMA = new PhpDocElementType("DOC_COMMA");
  IElementType DOC_DOT = new PhpDocElementType("DOC_DOT");
  IElementType DOC_QUESTION_MARK = new PhpDocElementType("DOC_QUESTION_MARK");
  IElementType DOC_STRING = new PhpDocElementType("DOC_STRING");
  IElementType DOC_HTML_TAG = new PhpDocElementType("DOC_HTML_TAG");
  IElementType DOC_URL = new PhpDocElementType("DOC_URL");
  IElementType DOC_MAIL = new PhpDocElementType("DOC_MAIL");
  IElementType DOC_IGNORED = new PhpDocElementType("DOC_IGNORED");
  /**
   * The "::" between a class and its member, for example "Foo::bar".
   */
  IElementType DOC_STATIC = new PhpDocElementType("DOC_STATIC");
  IElementType DOC_METHOD_DESCRIPTION = new PhpDocElementType("DOC_METHOD_DESCRIPTION");
  IElementType DOC_TAG_NAME_FOR_EDITOR = new PhpDocElementType("DOC_TAG_NAME_FOR_EDITOR");
  IElementType DOC_COMMENT_DATA = new PhpDocElementType("DOC_COMMENT_DATA");
  /**
   * This is the same object as DOC_LEADING_ASTERISK, so a comparison against either name matches
   * the same tokens.
   */
  IElementType DOC_COMMENT_LEADING_ASTERISK = DOC_LEADING_ASTERISK;

  /**
   * The leading asterisks count here alongside real whitespace.
   */
  TokenSet DOC_WHITESPACES = TokenSet.create(WHITE_SPACE, DOC_WHITESPACE, DOC_LEADING_ASTERISK);
}
