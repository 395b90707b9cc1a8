package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * Constant expressions (parameter defaults, constant and property initializers); STRING_BODY is the text
 * token of a string literal, between its quotes.
 */
public final class StaticScalar {
  public static final TokenSet STRING_BODY = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);

  private StaticScalar() {
  }

  /**
   * Parsed as an ordinary assignment-level expression; whether the result is really constant is
   * not checked here.
   */
  public static IElementType parse(PhpPsiBuilder builder) {
    return Expression.parseAssignmentLevel(builder);
  }
}
