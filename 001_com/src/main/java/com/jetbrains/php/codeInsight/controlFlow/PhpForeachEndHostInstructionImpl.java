package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;

/**
 * The host at the end of a foreach body: the next iteration and the way out of the loop follow it.
 */
public class PhpForeachEndHostInstructionImpl extends PhpHostInstructionImpl {
  /**
   * Anchored at the whole foreach statement, while the start host is anchored at the array.
   */
  public PhpForeachEndHostInstructionImpl(ForeachStatement foreachStatement) {
    super(foreachStatement);
  }
}
