/*
 * A modifier list element that answers, one keyword at a time, whether public, protected, private,
 * final, abstract, static or readonly is written.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpModifierList.
 */
public interface PhpModifierList extends PhpPsiElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpModifierList;

  boolean hasPublic();

  boolean hasProtected();

  boolean hasPrivate();

  boolean hasFinal();

  boolean hasAbstract();

  boolean hasStatic();

  boolean hasReadonly();

}
