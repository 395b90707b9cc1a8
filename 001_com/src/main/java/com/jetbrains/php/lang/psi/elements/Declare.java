/*
 * Marks a PHP declare statement; it adds only an instanceof filter to Statement.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: Declare.
 */
public interface Declare extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Declare;

}
