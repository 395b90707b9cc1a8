/*
 * Answers true for a Function that is a closure and for a PhpClass that is anonymous, and false
 * for every other element, so the rename condition singles out these unnamed constructs.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public final class PhpVetoRenameCondition implements Condition<PsiElement> {
  public boolean value(PsiElement psiElement) {
    if (psiElement instanceof Function && ((Function)psiElement).isClosure()) {
      return true;
    }
    if (psiElement instanceof PhpClass && ((PhpClass)psiElement).isAnonymous()) {
      return true;
    }
    return false;
  }
}
