/*
 * A binary expression for string concatenation; operands, operator and visitor dispatch all come
 * unchanged from BinaryExpressionImpl.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;

/**
 * "$a . $b".
 */
public class ConcatenationExpressionImpl extends BinaryExpressionImpl implements ConcatenationExpression {
  public ConcatenationExpressionImpl(ASTNode node) {
    super(node);
  }
}
