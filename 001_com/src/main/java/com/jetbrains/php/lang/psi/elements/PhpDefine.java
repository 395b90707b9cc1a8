/*
 * A constant, picked out by its instanceof condition, that reports whether its name is case
 * sensitive.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpDefine.
 */
public interface PhpDefine extends Constant {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDefine;

  boolean isCaseSensitive();
}
