/*
 * Walks PHP control flow and, for each call to the meta function named "expectedArguments",
 * records the expected values for one argument of a target function, method or constant into a map
 * keyed by that target's FQN. The first call parameter names the target, the second gives the
 * argument position, and the rest are the expected values. A value written as an
 * argumentsSet("name") call is replaced by the arguments already stored under that name in a
 * second map, each copied with the new argument position. Both maps come from the caller; the
 * first is appended to and the second is only read, so a set that is not yet registered adds
 * nothing.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpectedFunctionArgumentsCollector extends PhpControlFlowUtil.PhpRecursiveInstructionProcessor {
  public static final String POSSIBLE_ARGUMENTS_NAME = "expectedArguments";
  public static final String ARGUMENTS_SET_FUNCTION_NAME = "argumentsSet";

  /**
   * Target FQN to the expected arguments collected for it; entries are only added here, never
   * removed.
   */
  protected final Map<String, Collection<PhpExpectedFunctionArgument>> myMap;
  /**
   * Set name to the arguments registered under it; looked up by getRegisteredArguments and never
   * modified here.
   */
  protected final Map<String, Collection<PhpExpectedFunctionArgument>> myRegisteredArguments;

  PhpExpectedFunctionArgumentsCollector(Map<String, Collection<PhpExpectedFunctionArgument>> map,
                                        Map<String, Collection<PhpExpectedFunctionArgument>> registeredArguments) {
    myMap = map;
    myRegisteredArguments = registeredArguments;
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    // Gives the call's first parameter only when the call is the expectedArguments meta function,
    // otherwise null.
    PsiElement targetFunctionReference = getMetaFunctionTargetWithName(instruction, POSSIBLE_ARGUMENTS_NAME);
    // A target that is not a function reference, or one whose FQN cannot be built, ends processing
    // of this call.
    String fqn = targetFunctionReference instanceof FunctionReference ? getFQN(targetFunctionReference) : null;
    // Returning true lets the traversal go on past calls that are not relevant.
    if (fqn == null) {
      return true;
    }
    PsiElement[] parameters = instruction.getFunctionReference().getParameters();
    if (parameters.length < 3) { // needs the target, the argument index and at least one expected value
      return true;
    }

    // For example, the text "0" gives 0, while a constant name or "1 + 1" gives -1, so
    // getExpectedArguments returns an empty list but the FQN key is still created below with an
    // empty collection.
    int argumentIndex = getExpectedArgumentIndexValue(parameters[1]);
    // With five parameters this copies the three values at positions 2 to 4; inside
    // getExpectedArguments each value is then numbered by its position in this copy, starting at
    // 0.
    Collection<PhpExpectedFunctionArgument> arguments = getExpectedArguments(Arrays.copyOfRange(parameters, 2, parameters.length),
                                                                             argumentIndex);
    // Repeated expectedArguments calls for the same target append to one collection, duplicates
    // included.
    myMap.computeIfAbsent(fqn, k -> new SmartList<>()).addAll(arguments);
    return super.processPhpCallInstruction(instruction);
  }

  /**
   * Returns parameter 0 of the meta call, or null when the call is not the meta function with the
   * given name.
   */
  protected PsiElement getMetaFunctionTargetWithName(PhpCallInstruction instruction, String name) {
    FunctionReference reference = instruction.getFunctionReference();
    if (!PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(reference, name)) {
      return null;
    }
    return reference.getParameter(0);
  }

  @Nullable
  public static String getFQN(PsiElement targetFunctionReference) {
    if (targetFunctionReference instanceof MethodReference) {
      PhpReference classReference = ObjectUtils.tryCast(((MethodReference)targetFunctionReference).getClassReference(), PhpReference.class);
      if (classReference != null) {
        return PhpCodeInsightUtil.getImmediateFQN(classReference) + "." + ((MethodReference)targetFunctionReference).getName();
      }
    }
    if (targetFunctionReference instanceof PhpReferenceBase) {
      String fqn = PhpCodeInsightUtil.getImmediateFQN(((PhpReferenceBase<?>)targetFunctionReference));
      return fqn != null && targetFunctionReference instanceof ConstantReference ? PhpTypeSignatureKey.CONSTANT.sign(fqn) : fqn;
    }
    return null;
  }

  /**
   * A negative index, as produced for an unparsable position, yields no arguments at all.
   */
  protected Collection<PhpExpectedFunctionArgument> getExpectedArguments(PsiElement[] parameters, int argumentIndex) {
    if (argumentIndex < 0) {
      return Collections.emptyList();
    }
    List<PhpExpectedFunctionArgument> expectedFunctionArguments = new ArrayList<>(parameters.length);
    for (int i = 0; i < parameters.length; i++) {
      // Every function reference in value position comes here, but only an argumentsSet call
      // contributes; any other call yields an empty set.
      if (parameters[i] instanceof FunctionReference) {
        expectedFunctionArguments.addAll(getArgumentsFromRegisteredArgumentsSet(argumentIndex, ((FunctionReference)parameters[i])));
      }
      else {
        expectedFunctionArguments.addAll(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(parameters[i], argumentIndex, i, null));
      }
    }
    return expectedFunctionArguments;
  }

  @NotNull
  private Collection<PhpExpectedFunctionArgument> getArgumentsFromRegisteredArgumentsSet(int argumentIndex, FunctionReference argumentsSet) {
    if (PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(argumentsSet, ARGUMENTS_SET_FUNCTION_NAME)) {
      StringLiteralExpression argumentsSetName = ObjectUtils
        .tryCast(argumentsSet.getParameter(0), StringLiteralExpression.class);
      if (argumentsSetName != null) {
        // A set name that was never registered maps to an empty list, so it contributes nothing.
        return ContainerUtil.map(getRegisteredArguments(argumentsSetName.getContents()),
                                 registered -> copyWithIndex(registered, argumentIndex));
      }
    }
    return Collections.emptySet();
  }

  private Collection<PhpExpectedFunctionArgument> getRegisteredArguments(String name) {
    return myRegisteredArguments.getOrDefault(name, Collections.emptyList());
  }

  /**
   * Rebuilds the argument with the same data under a new argument index, choosing the constructor
   * by kind. The CONSTANTS_FROM_CLASS and VALUES_FROM_CONSTANT copies are built without the order
   * and argument set, and ANY_EXPRESSION returns the shared instance, which keeps no index.
   */
  @NotNull
  public static PhpExpectedFunctionArgument copyWithIndex(@NotNull PhpExpectedFunctionArgument argument, int argumentIndex) {
    switch (PhpExpectedFunctionArgumentsIndex.getKind(argument)) {
      case CONSTANT: {
        return new PhpExpectedFunctionConstantArgument(argument.getValue(), argumentIndex, argument.getOrder(), argument.getArgumentSet(),
                                                       argument.isFlag(), argument.isFromAttribute());
      }
      case CLASS_CONSTANT: {
        PhpExpectedFunctionClassConstantArgument classConstantArgument = (PhpExpectedFunctionClassConstantArgument)argument;
        return new PhpExpectedFunctionClassConstantArgument(classConstantArgument.getClassFqn(), classConstantArgument.getConstantName(),
                                                            argumentIndex, argument.getOrder(), argument.getArgumentSet(),
                                                            argument.isFlag(), argument.isFromAttribute());
      }
      case CONSTANTS_FROM_CLASS: {
        PhpExpectedFunctionConstantsFromClassArgument constantsFromClassArgument = (PhpExpectedFunctionConstantsFromClassArgument)argument;
        return new PhpExpectedFunctionConstantsFromClassArgument(constantsFromClassArgument.getValue(), argumentIndex,
                                                                 constantsFromClassArgument.isFlag(), argument.isFromAttribute());
      }
      case VALUES_FROM_CONSTANT: {
        PhpExpectedFunctionValuesFromConstantArguments valuesFromConstant = (PhpExpectedFunctionValuesFromConstantArguments)argument;
        return new PhpExpectedFunctionValuesFromConstantArguments(valuesFromConstant.getValue(), argumentIndex, valuesFromConstant.isFlag(),
                                                                  valuesFromConstant.isFromAttribute());
      }
      case ANY_EXPRESSION: {
        return PhpAnyExpressionArgument.INSTANCE;
      }
      case SCALAR: {
        PhpExpectedFunctionScalarArgument scalarArgument = (PhpExpectedFunctionScalarArgument)argument;
        return new PhpExpectedFunctionScalarArgument(argument.getValue(), argumentIndex, argument.getOrder(), argument.getArgumentSet(),
                                                     argument.isFlag(), scalarArgument.getType(), argument.isFromAttribute());
      }
    }
    // Reached only when the kind matches none of the cases above.
    throw new IncompatibleClassChangeError();
  }

  /**
   * Reads the index from the element's source text, so only an integer literal is accepted;
   * anything else maps to -1.
   */
  private static int getExpectedArgumentIndexValue(PsiElement expectedArgumentIndex) {
    try {
      return Integer.parseInt(expectedArgumentIndex.getText());
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }
}
