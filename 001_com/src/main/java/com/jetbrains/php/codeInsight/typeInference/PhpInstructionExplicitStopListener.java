package com.jetbrains.php.codeInsight.typeInference;

/**
 * A control-flow processor that wants to know when it stopped a walk itself (by returning false),
 * as opposed to the walk running out of instructions.
 */
public interface PhpInstructionExplicitStopListener {
  /**
   * Called when this processor's own false return ended the walk, not when the flow ran out.
   */
  void handleExplicitTraversalTermination();
}
