package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpDocType.
 */
public interface PhpDocType extends PhpDocRef {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocType;

}
