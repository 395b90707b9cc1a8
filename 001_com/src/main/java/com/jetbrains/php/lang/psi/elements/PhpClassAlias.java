package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpClassAlias.
 */
public interface PhpClassAlias extends PhpClass {
  /** The class the alias (class_alias) names, null when it resolves to none or several. */
  @Nullable PhpClass getOriginal();
}
