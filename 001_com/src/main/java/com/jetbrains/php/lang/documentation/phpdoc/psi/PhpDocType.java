/*
 * A type name in PhpDoc, usable both as a PhpDoc reference and as a PHP reference.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpDocType.
 */
public interface PhpDocType extends PhpDocRef, PhpReference {
  /**
   * A filter matching only PhpDocType elements.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocType;

}
