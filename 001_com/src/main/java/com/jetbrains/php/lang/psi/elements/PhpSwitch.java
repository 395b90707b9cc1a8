/*
 * A switch statement with its optional argument, its cases in two non-null arrays from getAllCases
 * and getCases, and a default case that may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpSwitch.
 */
public interface PhpSwitch extends StatementWithArgument {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpSwitch;

  @Nullable PhpPsiElement getArgument();

  PhpCase @NotNull [] getAllCases();

  PhpCase @NotNull [] getCases();

  @Nullable PhpCase getDefaultCase();
}
