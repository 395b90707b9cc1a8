package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.NavigatablePsiElement;

/**
 * PSI of PHP: PhpPsiElement.
 */
public interface PhpPsiElement extends NavigatablePsiElement {
  /**
   * A shared zero-length array. Reuse it instead of allocating empty results.
   */
  PhpPsiElement[] EMPTY_ARRAY = new PhpPsiElement[0];

  PhpPsiElement getFirstPsiChild();

  PhpPsiElement getNextPsiSibling();

  PhpPsiElement getPrevPsiSibling();

  /** The element's name; null for one without a name. */
  @Override
  String getName();
}
