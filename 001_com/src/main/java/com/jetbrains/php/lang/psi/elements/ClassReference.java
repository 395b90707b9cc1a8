package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: ClassReference.
 */
public interface ClassReference extends PhpReference, PhpExpression {
  ClassReference[] EMPTY_ARRAY = new ClassReference[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof ClassReference;

}
