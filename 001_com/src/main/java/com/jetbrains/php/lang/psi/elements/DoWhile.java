/*
 * Marks a do-while loop as both a loop and a control statement, with its own instanceof filter.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: DoWhile.
 */
public interface DoWhile extends PhpLoop, ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof DoWhile;

}
