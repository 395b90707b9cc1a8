/*
 * One imported name in a use declaration: its alias, its target reference, and flags that tell
 * trait, constant and function imports apart.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpUse.
 */
public interface PhpUse extends PhpNamedElement {
  PhpUse[] EMPTY_ARRAY = new PhpUse[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpUse;

  String getAliasName();

  PhpReference getTargetReference();

  boolean isTraitImport();

  boolean isOfConst();

  boolean isOfFunction();
}
