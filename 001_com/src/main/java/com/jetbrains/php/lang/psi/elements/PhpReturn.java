/*
 * A return statement with an optional argument, plus an instanceof condition for finding returns
 * among PSI elements.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpReturn.
 */
public interface PhpReturn extends StatementWithArgument {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpReturn;

}
