/*
 * Accepts a function only when its control flow contains no throw, no catch condition, and no call
 * to any function or constructor.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionNeverThrowsIndex extends PhpCustomFunctionPredicateIndex {
  @Override
  public boolean accepts(@NotNull Function function) {
    // Any call or constructor call disqualifies the function, even a call to code that never
    // throws; a function with none of these instructions, including one with an empty body, is
    // accepted.
    return !ContainerUtil
      .exists(function.getControlFlow().getInstructions(), i -> (i instanceof PhpThrowInstruction ||
                                                                 i instanceof PhpCatchConditionInstruction ||
                                                                 i instanceof PhpCallInstruction ||
                                                                 i instanceof PhpConstructorCallInstruction));
  }
}
