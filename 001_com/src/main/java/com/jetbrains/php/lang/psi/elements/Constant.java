/*
 * Declares a PHP constant: its value element, a text form of the value, whether it is written, and
 * whether its name is case sensitive.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: Constant.
 */
public interface Constant extends PhpNamedElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Constant;

  PhpPsiElement getValue();

  String getValuePresentation();

  boolean isWriteAccess();
  boolean isCaseSensitive();

}
