/*
 * PSI type of a while loop, plus a condition that accepts only While elements.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: While.
 */
public interface While extends PhpLoop, ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof While;

}
