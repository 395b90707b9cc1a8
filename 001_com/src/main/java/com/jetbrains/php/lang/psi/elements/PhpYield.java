/*
 * A yield that is both a statement with an argument and an expression, with its own instanceof
 * condition.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpYield.
 */
public interface PhpYield extends StatementWithArgument, PhpExpression {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpYield;

}
