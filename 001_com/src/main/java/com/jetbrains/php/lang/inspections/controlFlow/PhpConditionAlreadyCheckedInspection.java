/*
 * Works out whether a PHP condition's outcome is already fixed by an earlier check on the same
 * subject: a variable, field, constant, array element, function call or type cast. getState
 * derives the state a condition would establish, using twelve fresh initial-state analyzers.
 * getAlreadyCheckedInstruction then walks control-flow predecessors with a matching "previous"
 * processor chosen by createAnalyzer, and compares the earlier state with the current one through
 * excludedBy and coveredBy. The answer is a descriptor holding true (already satisfied) or false
 * (already excluded). The remaining helpers classify the PSI context around a condition and build
 * quick fixes; no mutable state is shared between calls.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpNullSafeDerefConditionInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpStrictVariableDfaState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpBooleanUsageVisitor;
import com.jetbrains.php.lang.inspections.codeSmell.PhpInstanceofIsAlwaysTrueInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpPreviousArrayDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast.PhpDfaBasedTypeCastAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast.PhpPreviousTypeCastDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.constant.PhpDfaBasedConstantAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.constant.PhpPreviousConstantDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpDfaBasedFieldAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpPreviousFieldDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpDfaBasedFunctionAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpPreviousFunctionDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable.PhpDfaBasedVariableAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable.PhpPreviousVariableDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator.ConstantValue;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConditionAlreadyCheckedInspection extends PhpInspection {
  /**
   * Fallback target state for null-safe dereference conditions in getCompatibleState, tried after
   * NOT_FALSE when the direct comparison gives no answer.
   */
  private static final PhpStrictVariableDfaState STRICT_NOT_NULL = new PhpStrictVariableDfaState(PhpDfaBasedTypeState.NOT_NULL);
  /**
   * Composite of the strict always-true state and the always-false state, so it stands for a value
   * that is one of the two boolean outcomes.
   */
  public static final PhpDfaBasedTypeState STRICT_BOOLEAN_STATE =
    new PhpAmbiguousCompositeTypeState(PhpDfaBaseStateConditionDFAnalyzer.STRICT_ALWAYS_TRUE, PhpDfaBasedTypeState.ALWAYS_FALSE);
  /**
   * Turns a descriptor's tri-state outcome into a constant: a compatible (covered) result becomes
   * TRUE, an excluded result becomes FALSE.
   */
  static final Function<PhpStateCompatibilityDescriptor, ConstantValue> COMPATIBILITY_TO_VALUE =
    d -> d.myCompatibilityResult ? ConstantValue.TRUE : ConstantValue.FALSE;

  /**
   * A new visitor is built on each call and receives this inspection, the holder and the
   * on-the-fly flag.
   */
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpConditionAlreadyCheckedVisitor(this, holder, isOnTheFly);
  }

  /**
   * Runs up to three predecessor walks in a fixed order, and the first one that gives a definite
   * answer wins. The first walk does not stop on negations. The second stops on negations. The
   * third applies only to a condition listed directly in a for statement's condition list, and
   * stops at the loop's last repeated expression. Each walk's processor goes through
   * processorCustomizer before walking. Returns null when no walk decides, for example when every
   * processor is null or every earlier state is UNKNOWN or AMBIGUOUS.
   */
  public static @Nullable PhpStateCompatibilityDescriptor getAlreadyCheckedInstruction(
    @NotNull PhpInstruction instruction,
    PsiElement condition,
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
    boolean searchFromSelf,
    @Nullable Consumer<PhpPreviousDfaAnalyzerProcessor> processorCustomizer
  ) {
    PhpStateFromPreviousDFA previousStateFromDFA = getStateFromPreviousDFA(instruction, searchFromSelf,
                                                                           createPreviousProcessor(condition, currentState, false),
                                                                           processorCustomizer);
    PhpStateCompatibilityDescriptor compatibleStateFromPreviousDFA =
      getCompatibleState(instruction, condition, currentState, previousStateFromDFA);
    if (compatibleStateFromPreviousDFA != null) return compatibleStateFromPreviousDFA;

    PhpStateFromPreviousDFA previousStateFromDfaStopOnNegations =
      getStateFromPreviousDFA(instruction, searchFromSelf, createPreviousProcessor(condition, currentState, true), processorCustomizer);
    PhpStateCompatibilityDescriptor compatibleStateFromPreviousDfaStopOnNegations =
      getCompatibleState(instruction, condition, currentState, previousStateFromDfaStopOnNegations);
    if (compatibleStateFromPreviousDfaStopOnNegations != null) {
      return compatibleStateFromPreviousDfaStopOnNegations;
    }

    PhpStateFromPreviousDFA previousStateFromForInitialExpressions =
      getStateFromPreviousDFA(instruction, searchFromSelf, createForConditionalPreviousProcessor(condition, currentState),
                              processorCustomizer);
    PhpStateCompatibilityDescriptor compatibleStateFromForInitialExpressions =
      getCompatibleState(instruction, condition, currentState, previousStateFromForInitialExpressions);
    // From the for-loop walk only an exclusion (false) is accepted; a true result here is dropped
    // and null is returned.
    if (compatibleStateFromForInitialExpressions != null && !compatibleStateFromForInitialExpressions.myCompatibilityResult) {
      return compatibleStateFromForInitialExpressions;
    }
    return null;
  }

  /**
   * A null processor yields a record with both parts null, which getCompatibleState turns into
   * null. The customizer must run before processPredecessors so its settings take effect during
   * the walk. The state and skipped-state map are read only after the walk has filled them.
   */
  private static @NotNull PhpStateFromPreviousDFA getStateFromPreviousDFA(@NotNull PhpInstruction instruction,
                                                                          boolean searchFromSelf,
                                                                          @Nullable PhpPreviousDfaAnalyzerProcessor dfaStateProcessor,
                                                                          @Nullable Consumer<PhpPreviousDfaAnalyzerProcessor> processorCustomizer) {
    if (dfaStateProcessor == null) {
      return new PhpStateFromPreviousDFA(null, null);
    }
    if (processorCustomizer != null) {
      processorCustomizer.accept(dfaStateProcessor);
    }
    PhpControlFlowUtil.processPredecessors(instruction, searchFromSelf, dfaStateProcessor);
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = dfaStateProcessor.getState();
    MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> states = dfaStateProcessor.getSkippedStates();
    return new PhpStateFromPreviousDFA(state, states);
  }

  /**
   * Uses the condition's own text range as the outer range and always analyzes in global mode.
   */
  private static @Nullable PhpPreviousDfaAnalyzerProcessor createPreviousProcessor(PsiElement condition,
                                                                                   PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                                   boolean stopOnNegations) {
    return createPreviousAnalyzer(condition, currentState, stopOnNegations, condition.getTextRange(), true);
  }

  /**
   * Returns null unless the condition's direct parent is a For and the condition is one of its
   * conditional expressions. Otherwise it builds a negation-stopping processor and looks up the
   * for statement's loop host instruction in its scope holder's control flow. It then sets the
   * walk to halt at that instruction's last repeated expression. A missing scope holder, host
   * instruction or repeated expression also gives null.
   */
  private static PhpPreviousDfaAnalyzerProcessor createForConditionalPreviousProcessor(
    PsiElement condition,
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState) {
    For forStatement = ObjectUtils.tryCast(condition.getParent(), For.class);
    if (forStatement != null && ArrayUtil.indexOf(forStatement.getConditionalExpressions(), condition) >= 0) {
      PhpPreviousDfaAnalyzerProcessor processor = createPreviousProcessor(condition, currentState, true);
      if (processor == null) return null;
      PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(forStatement);
      PhpForLoopHostInstructionImpl
        instruction = scopeHolder != null ? PhpCustomExitPointRegistry.getControlFlow(scopeHolder)
                                                                      .getInstruction(forStatement, PhpForLoopHostInstructionImpl.class)
                                          : null;
      PhpInstructionImpl lastRepeatedExpression = instruction != null ? instruction.getLastRepeatedExpression() : null;
      if (lastRepeatedExpression == null) return null;
      processor.setConditionToStop(lastRepeatedExpression::equals);
      return processor;
    }
    return null;
  }

  /**
   * Climbs from the condition through enclosing parentheses and logical binary expressions to the
   * outermost such element. It then takes the nearest enclosing function call, skipping nothing
   * but rejecting method calls, and checks that element is parameter 0 of a call named assert. For
   * example, the $c in assert($a && ($b || $c)) climbs to the whole "$a && (...)" argument, so the
   * result is true.
   */
  public static boolean isLogicalPartOfAssertion(PsiElement condition) {
    PsiElement argument = condition;
    PsiElement parent = null;
    // The assignment inside the loop condition advances parent on every step, so the loop ends at
    // the first ancestor that is neither parentheses nor a logical operation.
    while (isLogicalPartOfArgument(parent = argument.getParent())) {
      argument = parent;
    }
    FunctionReference functionCall = PhpPsiUtil.getParentOfClass(argument, FunctionReference.class);
    if (functionCall != null && !(functionCall instanceof MethodReference)) {
      if (functionCall.getParameter(0) == argument && PhpLangUtil.equalsFunctionNames(functionCall.getName(), "assert")) return true;
    }
    return false;
  }

  /**
   * A null parent fails both instanceof tests, so the climb stops at the root.
   */
  private static boolean isLogicalPartOfArgument(PsiElement parent) {
    return parent instanceof ParenthesizedExpression ||
           parent instanceof BinaryExpression && PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)parent).getOperationType());
  }

  /**
   * Computes the state a variable holds right after being assigned a value. A proxy state with a
   * placeholder "dummy" state carries only the name, instruction and argument info needed to build
   * an analyzer. That analyzer's primitive type check of the assigned value, with integer-range
   * states turned off, is copied into the proxy. Returns null when no argument info can be made,
   * no analyzer is created, or the value yields no primitive state.
   */
  static @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getStateForAssignment(@NotNull PsiElement variable,
                                                                                                  @NotNull PsiElement assignedValue,
                                                                                                  PhpInstruction instruction) {
    PhpStateArgumentInfo variableInfo = PhpStateArgumentInfo.tryCreateInfo(variable, true);
    if (variableInfo == null) return null;
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>
      proxyState = new PhpVariableDfaStateWithInstruction<>(variableInfo.getArgumentName(), new PhpDfaBasedTypeState("dummy"), instruction,
                                                            variableInfo);
    PhpPreviousDfaAnalyzerProcessor processor =
      createPreviousAnalyzer(variable, proxyState, false, variable.getTextRange(), true);
    if (processor != null) {
      PhpPreviousDfaBaseStateConditionDFAnalyzer analyzer = processor.createAnalyzer();
      analyzer.setTryToCreateIntRangeState(false);
      PhpDfaBasedTypeState primitiveTypeCheckState = analyzer.getPrimitiveTypeCheckState(assignedValue, false, true);
      if (primitiveTypeCheckState != null) {
        return proxyState.copy(primitiveTypeCheckState);
      }
    }
    return null;
  }

  /**
   * True only when the anchor is, by identity, the final condition of the final arm of the nearest
   * enclosing match expression. Any other position, or no enclosing match, gives false.
   */
  static boolean isLastConditionInMatch(PsiElement anchor) {
    PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(anchor, PhpMatchExpression.class);
    if (matchExpression != null) {
      PhpMatchArm lastArm = ContainerUtil.getLastItem(matchExpression.getMatchArms());
      return lastArm != null && ContainerUtil.getLastItem(lastArm.getConditions()) == anchor;
    }
    return false;
  }

  /**
   * Looks only at the nearest enclosing function call. It is true when that call's name is null or
   * empty and the variable is, by identity, one of its direct parameters. A named nearest call
   * gives false even if an outer call has no name.
   */
  static boolean argumentOfDynamicFunction(Variable variable) {
    FunctionReference functionCall = PhpPsiUtil.getParentOfClass(variable, FunctionReference.class);
    if (functionCall != null) {
      if (StringUtil.isEmpty(functionCall.getName())) return ArrayUtil.contains(variable, functionCall.getParameters());
    }
    return false;
  }

  /**
   * Reports whether replacing this operand of a logical expression by a constant could change
   * behaviour. In the first case the condition is the left operand and short-circuits: "&&" with
   * FALSE or "||" with TRUE. There the right operand is never evaluated, so any side effect it may
   * contain matters. In the second case the expression's value is used outside a boolean context
   * and the other operand's global type is not boolean. Either case returns true; anything else,
   * including a non-logical parent, returns false.
   */
  static boolean isLogicalExpressionSemanticMayChangeAfterRemoval(PsiElement condition, ConstantValue value) {
    PsiElement parent = condition.getParent();
    if (parent instanceof BinaryExpression && isLogicalExpr(parent)) {
      PsiElement left = ((BinaryExpression)parent).getLeftOperand();
      PsiElement right = ((BinaryExpression)parent).getRightOperand();
      if (left == condition) {
        IElementType operationType = ((BinaryExpression)parent).getOperationType();
        if ((operationType == PhpTokenTypes.opAND && value == ConstantValue.FALSE ||
             operationType == PhpTokenTypes.opOR && value == ConstantValue.TRUE) &&
            PhpSideEffectDetector.canContainSideEffect(right)) {
          return true;
        }
      }
      if (!PhpBooleanUsageVisitor.isInBooleanUsageContext(parent) &&
          !new PhpType().add(left == condition ? right : left).global(condition.getProject()).isBoolean()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the nearest enclosing switch first and then the nearest enclosing match, and is true if
   * either has a default branch.
   */
  static boolean isDefaultCaseExists(@Nullable PsiElement anchor) {
    PhpSwitch phpSwitch = PhpPsiUtil.getParentOfClass(anchor, PhpSwitch.class);
    if (phpSwitch != null && phpSwitch.getDefaultCase() != null) return true;
    PhpMatchExpression phpMatchExpression = PhpPsiUtil.getParentOfClass(anchor, PhpMatchExpression.class);
    return phpMatchExpression != null && phpMatchExpression.getDefaultMatchArm() != null;
  }

  /**
   * Tests the descriptor's earlier state against strict true and against false. The value is
   * returned only when exactly one of them reproduces the descriptor's result. For example, if
   * true reproduces it and false does not, TRUE is returned; if both or neither do, the outcome is
   * not a single boolean and null is returned.
   */
  static @Nullable ConstantValue traceBackConcreteBooleanState(Variable variable, PhpStateCompatibilityDescriptor descriptor) {
    boolean trueCompatible = isCompatible(variable, descriptor, PhpDfaBaseStateConditionDFAnalyzer.STRICT_ALWAYS_TRUE);
    boolean falseCompatible = isCompatible(variable, descriptor, PhpDfaBasedTypeState.ALWAYS_FALSE);
    if (trueCompatible != falseCompatible) return trueCompatible ? ConstantValue.TRUE : ConstantValue.FALSE;
    return null;
  }

  /**
   * Repeats the exclusion/cover test with an empty skipped-state map. It counts only when that
   * test gives a definite answer equal to the stored compatibility result.
   */
  private static boolean isCompatible(Variable variable, PhpStateCompatibilityDescriptor descriptor, PhpDfaBasedTypeState state) {
    Boolean compatibleState = isCompatibleState(variable, descriptor.myPreviousCompatibleState, state, MultiMap.empty());
    return compatibleState != null && compatibleState == descriptor.myCompatibilityResult;
  }

  /**
   * Takes the subject name and argument info from the current state and delegates to
   * createAnalyzer, so both always describe the same subject.
   */
  public static @Nullable PhpPreviousDfaAnalyzerProcessor createPreviousAnalyzer(@NotNull PsiElement condition,
                                                                          PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                          boolean stopOnNegations,
                                                                          TextRange outerTextRange, boolean global) {
    return createAnalyzer(condition.getProject(), currentState.getVariableName().toString(), stopOnNegations,
                          outerTextRange, condition, currentState, currentState.getInfo(), global);
  }

  /**
   * Chooses the previous-state processor by the first matching rule, so order matters. Function
   * info comes first, then type-cast info, both decided by the info's class. Next come the
   * constant, field and array processors, decided by the state name's applicable checks. The plain
   * variable processor, scoped to the condition's scope holder, is the fallback. A name accepted
   * by several name checks therefore goes to the earliest of them. Function processors also
   * receive the matching call found inside the condition, which may be null.
   */
  public static @Nullable PhpPreviousDfaAnalyzerProcessor createAnalyzer(@NotNull Project project,
                                                                  String stateVariableName,
                                                                  boolean stopOnNegations,
                                                                  TextRange outerTextRange,
                                                                  PsiElement condition,
                                                                  PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                  PhpStateArgumentInfo info,
                                                                  boolean global) {
    if (info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo) {
      return new PhpPreviousFunctionDfaAnalyzerProcessor(project, stateVariableName, stopOnNegations,
                                                         outerTextRange, (PhpStateArgumentInfo.PhpFunctionStateArgumentInfo)info,
                                                         currentState, global,
                                                         findSameFunctionCall(condition, (PhpStateArgumentInfo.PhpFunctionStateArgumentInfo)info));
    }
    if (info instanceof PhpStateArgumentInfo.PhpTypeCastArgumentInfo) {
      return new PhpPreviousTypeCastDfaAnalyzerProcessor(project, stateVariableName, stopOnNegations, outerTextRange,
                                                         (PhpStateArgumentInfo.PhpTypeCastArgumentInfo)info, currentState, global);
    }
    if (PhpPreviousConstantDfaAnalyzerProcessor.applicable(stateVariableName)) {
      return PhpPreviousConstantDfaAnalyzerProcessor
        .createFromVariableName(project, stateVariableName, condition, stopOnNegations, outerTextRange,
                                currentState, global);
    }
    if (PhpPreviousFieldDfaAnalyzerProcessor.applicable(stateVariableName)) {
      return PhpPreviousFieldDfaAnalyzerProcessor.createFromVariableName(
        project, stateVariableName, condition, stopOnNegations, outerTextRange, currentState, global);
    }
    if (PhpPreviousArrayDfaAnalyzerProcessor.applicable(stateVariableName)) {
      return PhpPreviousArrayDfaAnalyzerProcessor.createFromVariableName(project, stateVariableName, condition,
                                                                         stopOnNegations, outerTextRange, currentState, global);
    }
    return new PhpPreviousVariableDfaAnalyzerProcessor(project, stateVariableName,
                                                       stopOnNegations, outerTextRange, currentState,
                                                       true, global, PhpPsiUtil.getScopeHolder(condition));
  }

  /**
   * Searches the condition and its descendants (non-strict, so the condition itself counts). It
   * returns the first function reference whose signature equals the info's signature, or null.
   */
  private static @Nullable FunctionReference findSameFunctionCall(PsiElement condition,
                                                                 PhpStateArgumentInfo.PhpFunctionStateArgumentInfo info) {
    return ContainerUtil
      .find(PhpPsiUtil.findChildrenNonStrict(condition, FunctionReference.class), it -> it.getSignature().equals(info.getSignature()));
  }

  /**
   * Runs each initial-state analyzer on the condition under the assumed result, making it
   * non-global when asked. Null results and results whose state is the UNKNOWN instance are
   * dropped. groupRuns then gathers only adjacent entries with equal variable names, and
   * duplicates by custom hash code are removed inside each run. Equal states separated by another
   * variable's state therefore both remain. The result may be empty.
   */
  public static @NotNull Collection<PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>> getState(PhpInstruction conditionInstruction,
                                                                                                       PsiElement condition, boolean result,
                                                                                                       boolean global) {
    Collection<PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>> res = new ArrayList<>();
    for (PhpInitialDfaBasedTypeStateAnalyzer<?> processor : createProcessorsToFindInitialState()) {
      if (!global) {
        processor.setNonGlobal();
      }
      processor.processCondition(conditionInstruction, condition, result);
      PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = processor.getState();

      if (state != null) {
        if (state.getState() == PhpDfaBasedTypeState.UNKNOWN) {
          continue;
        }

        res.add(state);
      }
    }

    return StreamEx.of(res)
      .groupRuns((s1, s2) -> PhpLangUtil.equalsVariableNames(s1.getVariableName(), s2.getVariableName()))
      .flatMap(statesForSameVariable -> StreamEx.of(statesForSameVariable).distinct((s) -> s.getState().getCustomHashCode()))
      .toList();
  }

  /**
   * Collects the instanceof fix when one applies to this value. The introduce-constant fix is
   * added only on the fly and only for TRUE or FALSE. The returned array may be empty.
   */
  static LocalQuickFix[] getFixes(Variable variable, ConstantValue constantValue, boolean isOnTheFly) {
    Collection<LocalQuickFix> fixes = new ArrayList<>();
    ContainerUtil.addIfNotNull(fixes, PhpInstanceofIsAlwaysTrueInspection.getFix(constantValue, variable));
    if (isOnTheFly && (constantValue == ConstantValue.TRUE || constantValue == ConstantValue.FALSE)) {
      fixes.add(new PhpExpressionAlwaysConstantEvaluator.PhpIntroduceConstantQuickFix(constantValue));
    }
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  /**
   * Builds new instances on every call, six analyzers in normal operand order followed by the same
   * six with binary operands reversed. Because of this, settings such as setNonGlobal and
   * collected states never carry over between calls.
   */
  public static @NotNull List<PhpInitialDfaBasedTypeStateAnalyzer<?>> createProcessorsToFindInitialState() {
    return ContainerUtil.concat(getProcessors(false), getProcessors(true));
  }

  /**
   * The list order here sets the order of getState's output, and with it which equal states are
   * adjacent for deduplication.
   */
  private static List<PhpInitialDfaBasedTypeStateAnalyzer<?>> getProcessors(boolean reverseBinaryExpression) {
    return Arrays.asList(new PhpDfaBasedVariableAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedFieldAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedConstantAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedArrayAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedFunctionAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedTypeCastAnalyzerProcessor(reverseBinaryExpression));
  }

  /**
   * Returns the first parameter whose name matches under PHP parameter-name comparison, or null.
   */
  public static @Nullable Parameter findParameterByName(com.jetbrains.php.lang.psi.elements.Function function, CharSequence name) {
    return ContainerUtil.find(function.getParameters(), parameter -> PhpLangUtil.equalsParameterNames(parameter.getName(), name));
  }

  /**
   * True for a unary expression whose operator is the "@" error-silencing operator.
   */
  public static boolean isSilenceOperator(PsiElement p) {
    return p instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)p).getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * Returns null when the walk found no state, or the state is UNKNOWN or AMBIGUOUS. A false
   * result is discarded when the queried instruction is a variable access. If the comparison is
   * undecided and the current state comes from a null-safe dereference condition, it retries with
   * NOT_FALSE and then STRICT_NOT_NULL, keeping the first definite answer. The descriptor records
   * the earlier state's instruction, the answer and the earlier state.
   */
  private static @Nullable PhpStateCompatibilityDescriptor getCompatibleState(@NotNull PhpInstruction instruction,
                                                                              PsiElement condition,
                                                                              PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                              PhpStateFromPreviousDFA previousStateFromDFA) {
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> previousState = previousStateFromDFA.state();
    MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates = previousStateFromDFA.parentToChildMapOfSkippedStates();
    if (previousState == null) return null;
    PhpDfaBasedTypeState previousDfaState = previousState.getState();
    if (previousDfaState.is(PhpDfaBasedTypeState.UNKNOWN) || previousDfaState.is(PhpDfaBasedTypeState.AMBIGUOUS)) return null;
    Boolean compatibleState = isCompatibleState(condition, previousDfaState, currentState.getState(), skippedStates);

    if (instruction instanceof PhpAccessVariableInstruction && compatibleState == Boolean.FALSE) {
      return null;
    }
    if (compatibleState == null && currentState.getInstruction() instanceof PhpNullSafeDerefConditionInstructionImpl) {
      compatibleState = ObjectUtils
        .chooseNotNull(isCompatibleState(condition, previousDfaState, PhpDfaBasedTypeState.NOT_FALSE, skippedStates),
                       isCompatibleState(condition, previousDfaState, STRICT_NOT_NULL, skippedStates));
    }
    return compatibleState != null
           ? new PhpStateCompatibilityDescriptor(previousState.getInstruction(), compatibleState, previousDfaState)
           : null;
  }

  /**
   * Three-way answer: false when the earlier state is excluded by the given state, true when it is
   * covered, and null when neither holds. Exclusion is tested first, so it wins if both would
   * hold.
   */
  private static @Nullable Boolean isCompatibleState(PsiElement condition,
                                                    PhpDfaBasedTypeState previousDfaState,
                                                    PhpDfaBasedTypeState state,
                                                    MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    if (previousDfaState.excludedBy(condition.getProject(), state, true, skippedStates)) {
      return false;
    }
    if (previousDfaState.coveredBy(condition.getProject(), state, true, skippedStates)) {
      return true;
    }
    return null;
  }

  /**
   * Writes, writes by reference and unsets always count as modifying. A read by reference counts
   * only in global mode.
   */
  public static boolean isModifyingAccess(PhpAccessInstruction.Access access, boolean global) {
    return access.isWrite() || access.isWriteRef() || access.isUnset() || global && access.isReadRef();
  }

  /**
   * Parentheses are stripped first, so "($a && $b)" counts as a logical expression.
   */
  static boolean isLogicalExpr(PsiElement condition) {
    condition = PhpPsiUtil.unparenthesize(condition);
    return condition instanceof BinaryExpression &&
           PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)condition).getOperationType());
  }

  /**
   * Adds the instanceof fix when one applies. The navigate-to-cause fix, wrapped as a local quick
   * fix, is added only on the fly.
   */
  static LocalQuickFix @NotNull [] getFixes(PsiElement redundantCondition, PsiElement conditionToNavigate, boolean isOnTheFly,
                                                      ConstantValue constantValue) {
    Collection<LocalQuickFix> fixes = new ArrayList<>();
    ContainerUtil.addIfNotNull(fixes, PhpInstanceofIsAlwaysTrueInspection.getFix(constantValue, redundantCondition));
    if (isOnTheFly) {
      fixes.add(LocalQuickFix.from(createNavigateToCauseFix(conditionToNavigate, constantValue)));
    }
    LocalQuickFix fixs[] = fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
    return fixs;
  }

  /**
   * Passes 1 for TRUE and 0 for any other value as the argument of the hint message.
   */
  static @NotNull PhpNavigateToElementQuickFix createNavigateToCauseFix(
    PsiElement conditionToNavigate,
    ConstantValue value) {
    int choice = value == ConstantValue.TRUE ? 1 : 0;
    return new PhpNavigateToElementQuickFix(conditionToNavigate, PhpBundle.message("intention.family.name.navigate.to.cause"),
                                            PhpBundle.message("hint.evaluation.makes.subsequent.condition.always.true", choice));
  }

  /**
   * Pairs the state found by a predecessor walk with the processor's map of skipped states. Both
   * parts are null when no processor could be built.
   */
  public record PhpStateFromPreviousDFA(@Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state,
                                        @Nullable MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> parentToChildMapOfSkippedStates) {
  }

  /**
   * Result of comparing an earlier state with the current one. Only the enclosing class can create
   * it, through its private constructor.
   */
  public static class PhpStateCompatibilityDescriptor {

    /**
     * Instruction where the deciding earlier state was found.
     */
    final PhpInstruction myInstruction;
    /**
     * True means the earlier state already makes the condition hold, and false means it already
     * rules the condition out.
     */
    public final boolean myCompatibilityResult;
    /**
     * Kept so traceBackConcreteBooleanState can test the earlier state against concrete boolean
     * states.
     */
    private final PhpDfaBasedTypeState myPreviousCompatibleState;

    private PhpStateCompatibilityDescriptor(PhpInstruction instruction, boolean compatibilityResult, PhpDfaBasedTypeState previousCompatibleState) {
      myInstruction = instruction;
      myCompatibilityResult = compatibilityResult;
      myPreviousCompatibleState = previousCompatibleState;
    }
  }
}
