package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

/**
 * PSI of PHP: PhpPsiElement.
 */
public interface PhpPsiElement extends PsiElement {
  PhpPsiElement[] EMPTY_ARRAY = new PhpPsiElement[0];

  PhpPsiElement getFirstPsiChild();

  PhpPsiElement getNextPsiSibling();

  PhpPsiElement getPrevPsiSibling();

  /** The element's name; null for one without a name. */
  String getName();
}
