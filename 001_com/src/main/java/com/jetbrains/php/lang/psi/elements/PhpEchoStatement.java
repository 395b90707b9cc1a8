/*
 * An echo statement that gives its printed arguments and whether it uses the short form.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpEchoStatement.
 */
public interface PhpEchoStatement extends Statement {
  PhpPsiElement @NotNull [] getArguments();

  boolean isShorthand();
}
