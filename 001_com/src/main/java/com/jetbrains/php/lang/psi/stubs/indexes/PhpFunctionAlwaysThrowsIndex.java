/*
 * Accepts a function when every path into its control-flow exit comes from a throw, or from a
 * catch condition whose result is false.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionAlwaysThrowsIndex extends PhpCustomFunctionPredicateIndex {
  @Override
  public boolean accepts(@NotNull Function function) {
    Collection<PhpInstruction> exitPointPredecessors = function.getControlFlow().getExitPoint().getPredecessors();
    // The emptiness check is needed because all() is true for an empty collection, which would
    // otherwise accept a function whose exit point has no predecessors.
    return !exitPointPredecessors.isEmpty() && ContainerUtil
      .all(exitPointPredecessors, i -> (i instanceof PhpThrowInstruction || (i instanceof PhpCatchConditionInstruction &&
                                                                             !((PhpCatchConditionInstruction)i).getResult())));
  }
}
