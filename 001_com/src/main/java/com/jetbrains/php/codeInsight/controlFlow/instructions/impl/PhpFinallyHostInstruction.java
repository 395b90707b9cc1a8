package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

/**
 * The start of a finally block: it is reached after the try block and its catches, and also from
 * each instruction in them that may leave the block early (a return, a throw, a call that throws).
 */
public interface PhpFinallyHostInstruction extends PhpHostInstruction {
  /** Whether the try statement has catch clauses (then a throw in the try block may be caught first). */
  boolean haveCatchClauses();

  /** The instructions of the try block that may leave it early and so go through this finally block. */
  Collection<PhpInstruction> getInterruptiblePredecessors();
}
