package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A node of a control flow graph, made for a PSI element (its anchor).
 */
public interface PhpInstruction extends UserDataHolder {
  /**
   * Predecessors come as an ordered list, but successors are only a collection, so do not rely on
   * their order.
   */
  @NotNull List<PhpInstruction> getPredecessors();

  @NotNull Collection<PhpInstruction> getSuccessors();

  /** Adds the instructions that may run right after this one. */
  void appendSuccessors(@NotNull Collection<PhpInstruction> successors);

  /** The index of the instruction in its control flow. */
  int num();

  /**
   * May be null, so code that reports on the anchor must check it first.
   */
  @Nullable PsiElement getAnchor();

  /** Hands this instruction to the processor's method for its kind. */
  boolean process(@NotNull PhpInstructionProcessor processor);
}
