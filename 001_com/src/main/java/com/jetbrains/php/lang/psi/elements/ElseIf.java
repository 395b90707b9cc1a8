package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: ElseIf.
 */
public interface ElseIf extends ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ElseIf;

}
