package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpSwitch.
 */
public interface PhpSwitch extends Statement {
  @Nullable PhpPsiElement getArgument();

  PhpCase @NotNull [] getAllCases();

  PhpCase @NotNull [] getCases();

  @Nullable PhpCase getDefaultCase();
}
