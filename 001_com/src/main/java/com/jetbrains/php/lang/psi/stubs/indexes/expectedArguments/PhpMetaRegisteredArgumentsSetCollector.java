/*
 * The map fills as the walk reaches each registerArgumentsSet call, so call getRegisteredArguments
 * after the walk. An argumentsSet('other') value copies only what "other" held when its call was
 * processed: a set registered later in the walk adds nothing.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Walks the control flow of a PHP meta file and records the argument sets it registers:
 * registerArgumentsSet('name', A, B, ...) gives the set "name" with the values A, B ... (a value written
 * argumentsSet('other') takes the values of a set registered before).
 */
public class PhpMetaRegisteredArgumentsSetCollector extends PhpControlFlowUtil.PhpRecursiveInstructionProcessor {
  public static final String REGISTER_ARGUMENTS_SET_NAME = "registerArgumentsSet";

  /**
   * Set name to its values, in the order the values were processed.
   */
  private final Map<String, Collection<PhpExpectedFunctionArgument>> myRegisteredArguments = new HashMap<>();

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    FunctionReference reference = instruction.getFunctionReference();
    if (PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(reference, REGISTER_ARGUMENTS_SET_NAME)) {
      PsiElement[] parameters = reference.getParameters();
      StringLiteralExpression name = parameters.length > 0 ? ObjectUtils.tryCast(parameters[0], StringLiteralExpression.class) : null;
      if (name != null) {
        String setName = name.getContents();
        // A name registered twice collects the values of both calls in one list, duplicates kept.
        // A call that gives only the name still leaves an empty set.
        Collection<PhpExpectedFunctionArgument> values = myRegisteredArguments.computeIfAbsent(setName, k -> new ArrayList<>());
        for (int i = 1; i < parameters.length; i++) {
          FunctionReference nestedSet = ObjectUtils.tryCast(parameters[i], FunctionReference.class);
          StringLiteralExpression nestedName = nestedSet != null &&
                                               PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(nestedSet, PhpExpectedFunctionArgumentsCollector.ARGUMENTS_SET_FUNCTION_NAME)
                                               ? ObjectUtils.tryCast(nestedSet.getParameter(0), StringLiteralExpression.class) : null;
          if (nestedName != null) {
            // The nested set's current values are copied here. An unknown name adds nothing, and
            // values added to the nested set later do not reach this set.
            values.addAll(myRegisteredArguments.getOrDefault(nestedName.getContents(), new ArrayList<>()));
          }
          else {
            // i - 1 counts from the first value after the name: in registerArgumentsSet('s', A,
            // B), A gives 0 and B gives 1.
            values.addAll(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(parameters[i], 0, i - 1, setName));
          }
        }
      }
    }
    // Handing on to super keeps the recursive walk going, whether or not the call registered a
    // set.
    return super.processPhpCallInstruction(instruction);
  }

  /** The registered sets by name. */
  public @NotNull Map<String, Collection<PhpExpectedFunctionArgument>> getRegisteredArguments() {
    // The live map is returned, not a copy, so calls processed after this read still change it.
    return myRegisteredArguments;
  }
}
