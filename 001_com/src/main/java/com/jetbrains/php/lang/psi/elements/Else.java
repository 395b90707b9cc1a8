/*
 * Declares a PHP else branch, whose single body element may be absent, so callers check it for
 * null.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Else.
 */
public interface Else extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Else;

  @Nullable PhpPsiElement getStatement();
}
