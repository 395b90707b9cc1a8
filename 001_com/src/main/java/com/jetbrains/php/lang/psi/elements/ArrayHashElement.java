package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: ArrayHashElement.
 */
public interface ArrayHashElement extends PhpPsiElement {
  /**
   * Neither accessor is annotated for nullability, so check both before use.
   */
  PhpPsiElement getKey();

  PhpPsiElement getValue();
}
