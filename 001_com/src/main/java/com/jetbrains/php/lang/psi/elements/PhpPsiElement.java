package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

/**
 * PSI of PHP: PhpPsiElement.
 */
public interface PhpPsiElement extends PsiElement {
  PhpPsiElement getFirstPsiChild();

  PhpPsiElement getNextPsiSibling();

  PhpPsiElement getPrevPsiSibling();
}
