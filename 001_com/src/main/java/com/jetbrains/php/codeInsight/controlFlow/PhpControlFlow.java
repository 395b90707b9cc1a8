package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * The control flow graph of a scope: its instructions in order, from the entry point to the exit
 * point, and the instructions made for each PSI element.
 */
public interface PhpControlFlow {
  /**
   * Ordered from the entry point to the exit point.
   */
  PhpInstruction @NotNull [] getInstructions();

  @NotNull PhpEntryPointInstruction getEntryPoint();

  @NotNull PhpExitPointInstruction getExitPoint();

  <T extends PhpInstruction> @Nullable T getInstruction(PsiElement anchor, Class<T> instructionClass);

  <T extends PhpInstruction> @NotNull Collection<T> getInstructions(PsiElement anchor, Class<T> instructionClass);
}
