package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A break or continue.
 */
public interface PhpBreakContinueInstruction extends PhpInstruction {
  @Nullable PsiElement getTargetStatement();
}
