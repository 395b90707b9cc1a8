package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Walks a function with expected return values over its control flow: a value the function gives back without a
 * return statement (an arrow function's result) is visited by the inspection's visitor, as the statements' values are
 * when the visitor walks the tree; return statements are the visitor's own (visitPhpReturn).
 */
public class PhpExpectedReturnValuesProcessor extends PhpInstructionProcessor {
  private final PhpElementVisitor myVisitor;
  private final List<PhpExpectedFunctionArgument> myExpectedReturnValues;

  public PhpExpectedReturnValuesProcessor(@NotNull PhpElementVisitor visitor,
                                          @NotNull List<PhpExpectedFunctionArgument> expectedReturnValues) {
    myVisitor = visitor;
    myExpectedReturnValues = expectedReturnValues;
  }

  @Override
  public boolean processReturnInstruction(PhpReturnInstruction instruction) {
    PsiElement value = instruction.getArgument();
    // A value under a PhpReturn is skipped because the visitor already reaches it through
    // visitPhpReturn, and visiting it here as well would report it twice. With no expected return
    // values nothing is visited.
    if (value != null && !myExpectedReturnValues.isEmpty() && !(value.getParent() instanceof PhpReturn)) {
      value.accept(myVisitor);
    }
    // Returning true keeps the walk going to every return point.
    return true;
  }
}
