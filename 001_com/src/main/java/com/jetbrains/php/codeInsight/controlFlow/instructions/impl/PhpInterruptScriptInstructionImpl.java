/*
 * Marks a point where the script stops. It keeps no anchor and dispatches to a dedicated processor
 * method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * The script ends here (exit, die, or a function that never returns).
 */
public class PhpInterruptScriptInstructionImpl extends PhpLinearInstructionImpl implements PhpInterruptScriptInstruction {
  public PhpInterruptScriptInstructionImpl() {
    // No anchor, so the stopping statement cannot be found from this node.
    super(null);
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the interrupt handler, so analyses can treat later code as unreachable.
    return processor.processInterruptScriptInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " INTERRUPT SCRIPT";
  }
}
