package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpUse.
 */
public interface PhpUse extends PhpNamedElement {
  String getAliasName();

  PhpReference getTargetReference();

  boolean isTraitImport();

  boolean isOfConst();

  boolean isOfFunction();
}
