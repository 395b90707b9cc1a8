/*
 * A namespace declaration that is both a named element and a scope holder, giving its statements,
 * its parent namespace name and whether it uses braces.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.codeInsight.PhpScopeHolder;

/**
 * PSI of PHP: PhpNamespace.
 */
public interface PhpNamespace extends PhpNamedElement, PhpScopeHolder {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpNamespace;

  GroupStatement getStatements();

  String getParentNamespaceName();

  boolean isBraced();
}
