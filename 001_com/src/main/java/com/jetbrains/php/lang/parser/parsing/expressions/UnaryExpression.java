package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/**
 * Unary expressions; INC_DEC_OPERATORS are the operators that write to their operand ({@code ++}, {@code --}).
 */
public final class UnaryExpression {
  public static final TokenSet INC_DEC_OPERATORS = TokenSet.create(PhpTokenTypes.opINCREMENT, PhpTokenTypes.opDECREMENT);

  /**
   * Holds constants only and is never instantiated.
   */
  private UnaryExpression() {
  }
}
