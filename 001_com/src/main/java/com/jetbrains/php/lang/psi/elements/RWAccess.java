package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

/**
 * PSI of PHP: RWAccess.
 */
public interface RWAccess extends PsiElement {
  boolean isWriteAccess();
}
