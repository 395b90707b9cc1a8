/*
 * A PHP element that may expose a condition child, or null when it has none.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpElementWithCondition.
 */
public interface PhpElementWithCondition extends PhpPsiElement {
  @Nullable PhpPsiElement getCondition();
}
