package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: Constant.
 */
public interface Constant extends PhpNamedElement {
  PhpPsiElement getValue();

  String getValuePresentation();

  boolean isWriteAccess();
}
