package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A throw.
 */
public interface PhpThrowInstruction extends PhpInstruction {
  /**
   * May be null, so check it before reading the thrown value.
   */
  @Nullable PsiElement getArgument();

  /**
   * Never null, unlike the argument above.
   */
  @NotNull PsiElement getThrowExpression();

  /** The catch hosts of the enclosing try statements, innermost last. */
  @NotNull List<PhpHostInstruction> getCatchTargets();
}
