package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.codeInsight.PhpScopeHolder;

/**
 * PSI of PHP: PhpNamespace.
 */
public interface PhpNamespace extends PhpNamedElement, PhpScopeHolder {
  GroupStatement getStatements();

  String getParentNamespaceName();

  boolean isBraced();
}
