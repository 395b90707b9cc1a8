package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A throw.
 */
public interface PhpThrowInstruction extends PhpInstruction {
  @Nullable PsiElement getArgument();
}
