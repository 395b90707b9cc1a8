package com.jetbrains.php.codeInsight.dataFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Derives a data-flow state of type E from a point of the control flow: what holds after a
 * condition instruction, whose condition had the instruction's result.
 */
public abstract class PhpDFAnalyzer<E> {
  /**
   * Must never return null: PhpDFAMap stores whatever it gives for the instruction.
   */
  @NotNull
  public abstract E performDFA(@NotNull PhpConditionInstruction instruction);
}
