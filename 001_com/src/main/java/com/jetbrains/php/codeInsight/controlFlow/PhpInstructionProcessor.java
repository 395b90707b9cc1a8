package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

/**
 * A visitor of control flow instructions: each kind has its method, which by default hands on to
 * {@link #processInstruction}. Returning false stops the walk.
 */
public class PhpInstructionProcessor {
  public boolean processInstruction(PhpInstruction instruction) {
    return true;
  }

  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
    return processInstruction(instruction);
  }
}
