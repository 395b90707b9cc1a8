/*
 * A conditional expression with its condition and its true and false variants, each possibly null,
 * plus a flag telling whether it is the short form.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: TernaryExpression.
 */
public interface TernaryExpression extends PhpExpression {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof TernaryExpression;

  @Nullable PhpPsiElement getCondition();

  @Nullable PhpPsiElement getTrueVariant();

  @Nullable PhpPsiElement getFalseVariant();

  boolean isShort();
}
