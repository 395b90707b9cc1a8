/*
 * A reference to a namespace in code, matched by its instanceof condition, which gives its full
 * name.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpNamespaceReference.
 */
public interface PhpNamespaceReference extends PhpPsiElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpNamespaceReference;

  String getFullName();

}
