/*
 * A PHP element whose non-null modifier describes its access, abstractness and state.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpElementWithModifier.
 */
public interface PhpElementWithModifier extends PhpPsiElement {
  @NotNull PhpModifier getModifier();
}
