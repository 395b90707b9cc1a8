/*
 * Marks the end of a flow. It has no anchor, reports no successors, and ignores requests to swap a
 * successor, so a traversal stops here.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The last instruction of a flow: returns, throws and the end of the body lead here; nothing follows it.
 */
public class PhpExitPointInstructionImpl extends PhpInstructionImpl implements PhpExitPointInstruction {
  public PhpExitPointInstructionImpl() {
    // No anchor, since the exit point stands for no single element.
    super(null);
  }

  /**
   * Left empty so that the exit point never reports a successor.
   */
  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
  }

  /**
   * Also empty: with no successor, there is nothing to replace.
   */
  @Override
  public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the exit-point handler, where a traversal can finish.
    return processor.processExitPointInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " EXIT POINT";
  }
}
