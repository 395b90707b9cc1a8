package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;


/**
 * PSI of PHP: PhpExit.
 */
public interface PhpExit extends PhpLanguageConstruct {
  /**
   * The argument may be null, so check it before use.
   */
  @Nullable PhpPsiElement getArgument();
}
