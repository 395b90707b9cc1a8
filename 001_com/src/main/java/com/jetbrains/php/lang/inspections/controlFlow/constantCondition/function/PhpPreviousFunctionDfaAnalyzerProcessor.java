/*
 * Infers facts about array_key_exists and strlen calls from earlier assignments, while the base
 * class walks control-flow instructions back from a tracked function call. An array element write
 * or unset, or a whole-array or string assignment to the variable, becomes a PhpFunctionDfaState
 * registered at the matching text range. The static helpers flatten array literals, `+` unions and
 * array_merge calls into key maps, resolving variable operands through earlier assignments when
 * asked. They also bound a string's length from its literal parts. Both kinds of fact apply only
 * when the tracked call's argument name starts with the matching function signature.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpDuplicateArrayKeysInspection;
import com.jetbrains.php.lang.inspections.PhpDuplicateArrayKeysInspection.KeyDescriptor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo.PhpFunctionStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpDfaBasedFunctionAnalyzerProcessor.PhpFunctionDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpDfaBasedFunctionAnalyzerProcessor.PhpFunctionDfaState;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the backward DFA processor for function-call states: each access-instruction hook first
 * tries to turn an assignment into a state, and delegates to the superclass only when none was
 * registered.
 */
public class PhpPreviousFunctionDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  private static final String ARRAY_KEY_EXISTS_SIGNATURE = "#F\\array_key_exists";
  private static final String STRLEN_SIGNATURE = "#F\\strlen";
  /**
   * Shared, immutable result for any part whose length is unknown: zero minimum, flagged
   * ambiguous.
   */
  private static final PhpStrLengthEstimation AMBIGUOUS_ESTIMATION = new PhpStrLengthEstimation(0, true);
  /**
   * Describes the tracked call; every match below compares its argument name with a freshly built
   * info's name.
   */
  protected final PhpFunctionStateArgumentInfo myInfo;

  public PhpPreviousFunctionDfaAnalyzerProcessor(@NotNull Project project,
                                                 String argumentName,
                                                 boolean stopOnNegations,
                                                 TextRange outerTextRange,
                                                 PhpFunctionStateArgumentInfo info,
                                                 final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean global,
                                                 @Nullable FunctionReference functionReference) {
    super(project, info.getArgumentName(), argumentName, stopOnNegations, outerTextRange, functionReference, currentState, global);
    myInfo = info;
    // Adds the call-specific dependency checkers, in the current global mode, to those the base
    // constructor set up.
    myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, info.getStateDependenciesCheckers(myGlobal));
  }

  /**
   * Any function reference whose derived state info has the same argument name counts as the
   * tracked element, so a second identical strlen($s) call matches too.
   */
  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    if (element instanceof FunctionReference) {
      final PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, myGlobal);
      return info != null && info.getArgumentName().equals(myInfo.getArgumentName());
    }
    return false;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    // The array_key_exists handling runs first; when either attempt registers a state, false is
    // returned instead of delegating.
    if (tryRegisterArrayKeyExistsFromAssignment(instruction) || registerStateFromAssignedValue(instruction)) return false;
    return super.processArrayAccessInstruction(instruction);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (registerStateFromAssignedValue(instruction)) return false;
    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    if (registerStateFromAssignedValue(instruction)) return false;
    return super.processAccessFieldByVariableInstruction(instruction);
  }

  /**
   * Every hash element is passed to the processor, because `process(...) || res` evaluates the
   * call before the accumulated flag and never short-circuits; the result is true if any call
   * returned true.
   */
  public static boolean doRegisterStateFromArrayKeyInInit(@Nullable PsiElement value,
                                                          Processor<? super ArrayHashElement> stateRegisterFunction) {
    boolean res = false;
    for (ArrayHashElement element : unwrapMergedArrays(value, false)) {
      res = stateRegisterFunction.process(element) || res;
    }
    return res;
  }

  /**
   * Keeps one element per key: the first in each list, which the merge order makes the operand
   * whose value wins in PHP.
   */
  public static List<ArrayHashElement> unwrapMergedArrays(PsiElement value, boolean allowAmbiguous) {
    return ContainerUtil.map(doUnwrapMergedArrays(value, allowAmbiguous, false).values(), list -> ContainerUtil.getFirstItem(list));
  }

  /**
   * An array literal maps directly via the duplicate-key inspection; `a + b` merges left then
   * right, since the left operand wins on duplicate keys. array_merge arguments are reversed
   * because a later argument overrides an earlier one. For example, array_merge(['k' => 1], ['k'
   * => 2]) lists the 'k' element of the second array first. Any other expression yields an empty
   * map.
   */
  public static Map<KeyDescriptor, List<ArrayHashElement>> doUnwrapMergedArrays(PsiElement value,
                                                                                boolean allowAmbiguous,
                                                                                boolean inferAssignedValues) {
    if (value instanceof ArrayCreationExpression) {
      return PhpDuplicateArrayKeysInspection.getKeyValueToKeyElementMap((ArrayCreationExpression)value);
    }
    else if (value instanceof BinaryExpression && ((BinaryExpression)value).getOperationType() == PhpTokenTypes.opPLUS) {
      return mergeElements(Arrays.asList(((BinaryExpression)value).getLeftOperand(), ((BinaryExpression)value).getRightOperand()),
                           allowAmbiguous, inferAssignedValues);
    }
    else if (value instanceof FunctionReference && (PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)value, "array_merge") ||
                                                    PhpCodeInsightUtil
                                                      .isGlobalFunctionCallWithName((FunctionReference)value, "array_merge_recursive"))) {
      return mergeElements(ContainerUtil.reverse(Arrays.asList(((FunctionReference)value).getParameters())), allowAmbiguous,
                           inferAssignedValues);
    }
    else {
      return Collections.emptyMap();
    }
  }

  private static Map<KeyDescriptor, List<ArrayHashElement>> mergeElements(Collection<PsiElement> values,
                                                                          boolean allowAmbiguous, boolean inferAssignedValues) {
    Map<KeyDescriptor, List<ArrayHashElement>> res = new HashMap<>();
    for (PsiElement value : values) {
      Map<KeyDescriptor, List<ArrayHashElement>> unwrappedArrayElements = doUnwrapMergedArrays(value, allowAmbiguous, inferAssignedValues);
      // An empty map also satisfies the all-empty check, so a variable operand with nothing
      // resolved is looked up through its earlier assignments.
      if (ContainerUtil.all(unwrappedArrayElements.values(), List::isEmpty) && value instanceof Variable && inferAssignedValues) {
        unwrappedArrayElements = inferFromAssignedValues((Variable)value);
      }
      // An operand that still yields nothing, including a literal `[]`, ends the merge when
      // ambiguity is not allowed. Keys from lower-priority operands are then dropped, but those
      // already collected stay: for `$unknown + ['k' => 1]` the result is empty.
      if (!allowAmbiguous && unwrappedArrayElements.isEmpty()) {
        break;
      }
      for (Map.Entry<KeyDescriptor, List<ArrayHashElement>> e : unwrappedArrayElements.entrySet()) {
        res.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
      }
    }
    return res;
  }

  /**
   * Walks predecessors of the variable's read, ignoring back edges, and collects the keys of the
   * nearest assigned array on each path. If any path reaches the entry point without an
   * assignment, or unsets an element of the variable, the result is treated as unknown and an
   * empty map is returned.
   */
  @NotNull
  private static Map<KeyDescriptor, List<ArrayHashElement>> inferFromAssignedValues(@NotNull Variable variable) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    Map<KeyDescriptor, List<ArrayHashElement>> res = new HashMap<>();
    Ref<Boolean> ambiguous = new Ref<>(false);
    if (instruction != null) {
      PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName())) {
            PsiElement assignedValue = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
            if (assignedValue != null) {
              // Only elements whose key is a string literal or a number are kept; a key with other
              // elements keeps an empty list. Later paths overwrite earlier ones for the same key
              // through putAll.
              Map<KeyDescriptor, List<ArrayHashElement>> assignedScalarValues =
                EntryStream.of(doUnwrapMergedArrays(assignedValue, true, false))
                  .mapValues(v -> ContainerUtil.filter(v, e -> isScalarValue(e.getKey())))
                  .toMap();
              res.putAll(assignedScalarValues);
              // Stops walking this path at the nearest assignment, so older assignments are never
              // consulted.
              return false;
            }
          }
          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
          // Unsetting any element of the variable before the read means its keys can no longer be
          // listed from assignments.
          if (instruction.getAccess().isUnset()) {
            CharSequence baseName = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
            if (PhpLangUtil.equalsVariableNames(baseName, variable.getName())) {
              ambiguous.set(true);
              haltTraversal();
              return false;
            }
          }
          return super.processArrayAccessInstruction(instruction);
        }

        @Override
        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
          // Reaching the function entry means some path has no assignment to the variable, so the
          // whole inference is abandoned.
          ambiguous.set(true);
          haltTraversal();
          return super.processEntryPointInstruction(instruction);
        }
      });
    }
    return ambiguous.get() ? Collections.emptyMap() : res;
  }

  private static boolean isScalarValue(@Nullable PsiElement e) {
    return e instanceof StringLiteralExpression || PhpPsiUtil.isOfType(e, PhpElementTypes.NUMBER);
  }

  /**
   * A write to `$a[k]` means the key exists, an unset means it does not, and a plain read gives no
   * fact. Unsetting a nested element such as `$a['x']['y']` says nothing about 'x' and is ignored.
   * A nested write is reduced to its base-level access: for `$a['x']['y'] = 1` the anchor becomes
   * `$a['x']`, registering that 'x' exists in $a.
   */
  private boolean tryRegisterArrayKeyExistsFromAssignment(PhpArrayAccessInstruction instruction) {
    if (!myInfo.getArgumentName().startsWith(ARRAY_KEY_EXISTS_SIGNATURE)) {
      return false;
    }

    PhpAccessInstruction.Access access = instruction.getAccess();
    final Boolean exists = access.isWrite() ? Boolean.TRUE : access.isUnset() ? Boolean.FALSE : null;

    if (exists == null) return false;

    PsiElement anchor = instruction.getAnchor();
    if (!exists && anchor instanceof ArrayAccessExpression && ((ArrayAccessExpression)anchor).getValue() instanceof ArrayAccessExpression) {
      return false;
    }
    while (anchor instanceof ArrayAccessExpression && ((ArrayAccessExpression)anchor).getValue() instanceof ArrayAccessExpression) {
      anchor = ((ArrayAccessExpression)anchor).getValue();
    }
    if (tryRegisterArrayKeyExistsFromAssignment(instruction, ObjectUtils.tryCast(anchor, ArrayAccessExpression.class), exists)) return true;
    return false;
  }

  /**
   * Needs an explicit index: a push such as `$a[] = 1` has none and yields nothing. Both the key
   * and the array expression must be present.
   */
  private boolean tryRegisterArrayKeyExistsFromAssignment(PhpArrayAccessInstruction instruction,
                                                          @Nullable ArrayAccessExpression anchor,
                                                          @NotNull Boolean exists) {
    if (anchor == null) {
      return false;
    }
    final PsiElement indexValue;
    final PsiElement arrayAccessValue;
    final ArrayIndex index = anchor.getIndex();
    if (index != null) {
      indexValue = index.getValue();
      arrayAccessValue = anchor.getValue();
      if (indexValue == null || arrayAccessValue == null) {
        return false;
      }
      return tryRegisterArrayKeyExistsFromAssignment(instruction, anchor, exists, indexValue, arrayAccessValue);
    }
    else {
      return false;
    }
  }

  /**
   * Builds array_key_exists info with arguments in PHP order, key then array, and registers a
   * state only if that info names the tracked call. Exists maps to STRICT_ALWAYS_TRUE and
   * not-exists to ALWAYS_FALSE, anchored at the key's text range. The return value is the negation
   * of registerState's result.
   */
  private boolean tryRegisterArrayKeyExistsFromAssignment(PhpInstruction instruction,
                                                          @Nullable PsiElement anchor,
                                                          @NotNull Boolean exists,
                                                          @Nullable PsiElement indexValue,
                                                          PsiElement arrayAccessValue) {
    if (anchor == null || indexValue == null) {
      return false;
    }
    final PhpFunctionStateArgumentInfo arrayKeyExistsInfo =
      new PhpFunctionStateArgumentInfo(ARRAY_KEY_EXISTS_SIGNATURE, Arrays.asList(indexValue, arrayAccessValue));
    if (arrayKeyExistsInfo.getArgumentName().equals(myInfo.getArgumentName())) {
      final PhpFunctionDfaState state = new PhpFunctionDfaState(arrayKeyExistsInfo.getArgumentName(), exists
                                                                                                      ? PhpDfaBaseStateConditionDFAnalyzer.STRICT_ALWAYS_TRUE
                                                                                                      : PhpDfaBasedTypeState.ALWAYS_FALSE,
                                                                arrayKeyExistsInfo);
      return !registerState(instruction, anchor.getTextRange(), state);
    }
    return false;
  }

  /**
   * Nested processors reuse every setting except the outer range; the anchor must be a
   * FunctionReference or null for the cast to succeed, as in createAnalyzer.
   */
  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    return new PhpPreviousFunctionDfaAnalyzerProcessor(myProject, myArgumentName, myStopOnNegations, outerRange, myInfo, myCurrentState,
                                                       myGlobal, (FunctionReference)myAnchor);
  }

  @Override
  @NotNull
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    return new PhpFunctionDfaBaseStateConditionDFAnalyzer(((FunctionReference)myAnchor), stopOnNegations, false, myGlobal);
  }

  /**
   * Applies only when strlen of the assigned variable is exactly the tracked call; the length
   * state is anchored at the assigned value's range.
   */
  private boolean doRegisterStateFromAssignedValueForStrlen(PhpInstruction instruction,
                                                            @Nullable PsiElement value,
                                                            @Nullable PsiElement variable) {
    if (variable != null) {
      final PhpFunctionStateArgumentInfo strlenInfo = new PhpFunctionStateArgumentInfo(STRLEN_SIGNATURE, Collections.singleton(variable));
      if (!strlenInfo.getArgumentName().equals(myInfo.getArgumentName())) {
        return false;
      }
      PhpDfaBasedTypeState state = value != null ? getStrLengthState(value) : null;
      if (state != null) {
        return !registerState(instruction, value.getTextRange(), new PhpFunctionDfaState(strlenInfo.getArgumentName(), state, strlenInfo));
      }
    }
    return false;
  }

  /**
   * A zero minimum carries no information and gives null. An ambiguous estimate gives strlen >=
   * min. An exact estimate combines >= min and <= min, so strlen == min: 'abc' gives strlen == 3,
   * while "ab$x" gives strlen >= 2.
   */
  @Nullable
  private static PhpDfaBasedTypeState getStrLengthState(@NotNull PsiElement value) {
    final PhpStrLengthEstimation estimation = estimateStringLength(value);
    return estimation == null || estimation.myMinLength == 0
           ? null
           : estimation.myAmbiguous
             ? new PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.GREATER_EQ, estimation.myMinLength)
             : new PhpDfaDelegateBasedTypeState(
               " == strlen",
               new PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.GREATER_EQ, estimation.myMinLength),
               new PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.LOWER_EQ, estimation.myMinLength));
  }

  /**
   * A lower bound on a string's length, plus a flag telling whether the length is exactly that
   * bound.
   */
  public static class PhpStrLengthEstimation {
    private final int myMinLength;
    private final boolean myAmbiguous;

    private PhpStrLengthEstimation(int minLength, boolean ambiguous) {
      myMinLength = minLength;
      myAmbiguous = ambiguous;
    }

    public int getMinLength() {
      return myMinLength;
    }

    /**
     * Concatenation lengths add up, and the result is exact only when both parts are: an exact 2
     * joined with an ambiguous 0 gives an ambiguous 2.
     */
    @NotNull
    private static PhpStrLengthEstimation union(@NotNull PhpStrLengthEstimation a, @NotNull PhpStrLengthEstimation b) {
      return new PhpStrLengthEstimation(a.myMinLength + b.myMinLength, a.myAmbiguous || b.myAmbiguous);
    }
  }

  /**
   * Splits a concatenation into its operands and sums their estimates. The result is null only for
   * a null value or an empty operand list; a non-literal operand contributes an ambiguous 0.
   */
  @Nullable
  public static PhpStrLengthEstimation estimateStringLength(@Nullable PsiElement value) {
    if (value == null) {
      return null;
    }
    return PhpPatterns.unwrapConcatenation(value).stream().map(PhpPreviousFunctionDfaAnalyzerProcessor::estimateStrLength)
      .reduce(PhpStrLengthEstimation::union).orElse(null);
  }

  @NotNull
  private static PhpStrLengthEstimation estimateStrLength(PsiElement s) {
    if (s instanceof StringLiteralExpression) {
      StringLiteralExpression value = (StringLiteralExpression)s;
      // Contents that fail the unescapable-text check are treated as unknown rather than measured.
      if (!PhpStringUtil.isUnescapableText(value.getContents(), value.isSingleQuote())) {
        return AMBIGUOUS_ESTIMATION;
      }
      boolean singleQuote = value.isSingleQuote();
      // A double-quoted string with interpolations counts only its literal pieces and is marked
      // ambiguous, since the interpolated values add unknown length.
      if (!singleQuote && !PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(value)) {
        return new PhpStrLengthEstimation(countMinLength(value), true);
      }
      // Single-quoted contents are measured as written; double-quoted contents are first passed
      // through the quote intention's escaping with single and double quotes.
      String escapedContent = singleQuote ? value.getContents() : escapeText(value.getContents());
      return new PhpStrLengthEstimation(escapedContent.length(), false);
    }
    return AMBIGUOUS_ESTIMATION;
  }

  /**
   * Sums the escaped lengths of the STRING_LITERAL token children only, so interpolated
   * expressions add zero; for example, literal tokens "ab" and "c" around `{$x}` give 3.
   */
  private static int countMinLength(@NotNull StringLiteralExpression value) {
    int minLength = 0;
    for (PsiElement child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.STRING_LITERAL)) {
        minLength += escapeText(child.getText()).length();
      }
    }
    return minLength;
  }

  /**
   * Uses the same conversion as the replace-quotes intention, with single and double quotes as its
   * two quote characters.
   */
  @NotNull
  private static String escapeText(@NotNull String contents) {
    return PhpReplaceQuotesIntention.escapeString(contents, '\'', '"');
  }

  /**
   * Dispatches on the tracked call's signature. For array_key_exists, every key in the assigned
   * array is registered as existing in the assigned variable, with the key as both anchor and
   * index. For strlen, the assigned value's length is registered. Any other call gets no state.
   */
  @Override
  public boolean registerStateFromAssignedValue(PhpInstruction instruction,
                                                @Nullable PsiElement value,
                                                @Nullable PsiElement variable) {
    final String argumentName = myInfo.getArgumentName();
    if (argumentName.startsWith(ARRAY_KEY_EXISTS_SIGNATURE)) {
      return doRegisterStateFromArrayKeyInInit(
        value, hashElement -> tryRegisterArrayKeyExistsFromAssignment(instruction, hashElement.getKey(), true, hashElement.getKey(), variable));
    }
    if (argumentName.startsWith(STRLEN_SIGNATURE)) {
      return doRegisterStateFromAssignedValueForStrlen(instruction, value, variable);
    }
    return false;
  }
}
