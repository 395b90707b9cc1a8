/*
 * Walks backwards from one control-flow instruction to collect what earlier conditions,
 * assignments, foreach starts and unsets imply about the state of one tracked variable, skipping
 * every instruction whose anchor lies inside myOuterTextRange. The overridden hooks stop a path
 * and mark the result ambiguous when an instruction may invalidate the state's dependencies or
 * when a condition overlaps a range already checked by a parent pass. When an assignment or a
 * variable comparison points at another variable or argument, a nested processor is created and
 * run over the predecessors of that earlier instruction, either at once or queued until getState.
 * getStateFromPreviousInstruction hands each nested processor the parent's checked ranges, stop
 * condition and depth. getState merges the queued results, combines them with any declared integer
 * range, and composeStrictState later tightens boolean and primitive-type states and records
 * excluded ambiguous delegates in mySkippedStates.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpForeachStartHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeStateInferredAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpChooserFunctionsIndex;

import it.unimi.dsi.fastutil.ints.IntConsumer;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public abstract class PhpPreviousDfaAnalyzerProcessor extends PhpDfaBasedTypeStateInferredAnalyzerProcessor {
  /**
   * Checker named "is_string"; besides taking part in PRIMITIVE_TYPE_CHECKERS, it is the state
   * registered for a `.=` assignment, because concatenation always yields a string.
   */
  private static final PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker ALWAYS_STRING =
    new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker("is_string");
  /**
   * Tried in this order (is_string, is_int, is_float) by composeStrictState, and each checker that
   * matches replaces the state with a strict composite before the next one is tried.
   */
  private static final Collection<PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker> PRIMITIVE_TYPE_CHECKERS =
    List.of(
      ALWAYS_STRING, new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker("is_int"),
      new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker("is_float")
    );
  /**
   * Once a processor's myDepth exceeds this value, getStateFromPreviousInstruction returns null
   * instead of starting another nested pass. The root starts at depth 1 and each child gets its
   * parent's depth plus one, so chains of nested passes always end.
   */
  public static final int DEPTH_LIMIT = 250;

  /**
   * Name given to states taken from nested passes by updateWithCurrentVariableName; when it is
   * null, those states are dropped rather than renamed.
   */
  protected final String myArgumentName;
  /**
   * Instructions anchored fully inside this range are skipped; getState also registers a queued
   * processor's result under that processor's own outer range.
   */
  protected final TextRange myOuterTextRange;
  /**
   * State whose validity is being checked. Its instruction number bounds which earlier
   * instructions may start or queue nested passes, and its state determines the dependency
   * checkers.
   */
  protected final PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> myCurrentState;
  /**
   * Maps an ambiguous composite to those of its children that another delegate of the same state
   * excludes; a set-backed multimap, so repeated pairs are stored once.
   */
  private final MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> mySkippedStates = MultiMap.createSet();
  /**
   * Predicates that flag an instruction touching something the current state depends on; they are
   * added to every analyzer this processor creates and are tested in processInstruction.
   */
  @NotNull protected @Unmodifiable Collection<Function<PhpInstruction, Boolean>> myStateDependenciesCheckers;
  /**
   * Ranges handed down from parent processors; a condition intersecting any of them makes this
   * pass ambiguous, so a nested pass cannot feed back facts that a parent is already checking.
   */
  private final Collection<TextRange> myAlreadyCheckedRanges = new HashSet<>();
  /**
   * Nested processors queued per instruction by registerProcessorToRestartPassForPreviousStates;
   * getState runs them only while this processor is restartable.
   */
  private final MultiMap<PhpInstruction, PhpPreviousDfaAnalyzerProcessor> myPreviousStatesProcessors = MultiMap.create();
  /**
   * Instructions whose assigned value went past the static and compound-assignment checks in
   * registerStateFromAssignedValue; getState compares their numbers with
   * myRecurrentlyProcessedInstruction to detect a write later in a loop.
   */
  private final Collection<PhpInstruction> myEffectiveWriteInstruction = new HashSet<>();
  /**
   * Set by handleSelfInstructionRecurringProcess when traversal comes back to an instruction it
   * has already passed, as in a loop body.
   */
  @Nullable private PhpInstruction myRecurrentlyProcessedInstruction = null;
  /**
   * When false, no nested pass is started, queued or run, so results come only from this
   * traversal.
   */
  private boolean myRestartable = true;
  protected final Project myProject;
  /**
   * Optional predicate; an instruction matching it ends traversal on that path. It is copied into
   * every nested processor this one creates.
   */
  private Predicate<? super PhpInstruction> myConditionToStop = null;
  /**
   * Nesting level of this processor; compared with DEPTH_LIMIT and set to parent depth plus one
   * for each child.
   */
  private int myDepth = 1;

  public PhpPreviousDfaAnalyzerProcessor(Project project,
                                         CharSequence variableName,
                                         @Nullable String argumentName,
                                         boolean stopOnNegations,
                                         TextRange outerTextRange,
                                         @Nullable PsiElement variable,
                                         PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                         boolean global) {
    // The dependency checkers are computed here from currentState before myCurrentState is
    // assigned; getStateDependenciesCheckers reads myGlobal, so it has to run after the super
    // constructor.
    super(variableName, variable, global, stopOnNegations, Collections.emptySet());
    myProject = project;
    myArgumentName = argumentName;
    myOuterTextRange = outerTextRange;
    myStateDependenciesCheckers = getStateDependenciesCheckers(currentState.getState());
    myCurrentState = currentState;
  }

  /**
   * Only clears the flag; the dependency checkers already computed in the constructor with the
   * previous value are not recomputed.
   */
  public void setNonGlobal() {
    myGlobal = false;
  }

  /**
   * Argument-info states contribute the flattened checkers of every info they report. If that list
   * is empty or the state has no argument info, a delegate-based state recurses into each delegate
   * and concatenates their lists. Any other state yields an empty list, so processInstruction
   * never treats instructions as invalidating it.
   */
  @NotNull
  protected @Unmodifiable Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(PhpDfaBasedTypeState currentState) {
    if (currentState instanceof PhpStateWithArgumentInfo) {
      Collection<PhpStateArgumentInfo> infos = ((PhpStateWithArgumentInfo)currentState).getInfo(myGlobal);
      if (!infos.isEmpty()) {
        return infos.stream().flatMap(info -> info.getStateDependenciesCheckers(myGlobal).stream()).collect(Collectors.toList());
      }
    }
    if (currentState instanceof PhpDfaDelegateBasedTypeState) {
      return ((PhpDfaDelegateBasedTypeState)currentState).delegates()
        .flatMap(s -> getStateDependenciesCheckers(s).stream()).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  public void setNonRestartable() {
    myRestartable = false;
  }

  public void setConditionToStop(Predicate<? super PhpInstruction> condition) {
    myConditionToStop = condition;
  }

  /**
   * A null s returns f, which may itself be null. With both present, the result is a delegate
   * state labelled `name` holding s's state first and f's second, taking s's instruction or f's
   * when s has none, plus s's variable name and info. With only s, s is returned unchanged.
   */
  @Nullable
  protected PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> composeStates(@Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> f,
                                                                                   @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s,
                                                                                   String name) {
    if (s == null) {
      return f;
    }
    if (f != null) {
      PhpDfaDelegateBasedTypeState combinedState = new PhpDfaDelegateBasedTypeState(name, s.getState(), f.getState());
      PhpInstruction instruction = ObjectUtils.chooseNotNull(s.getInstruction(), f.getInstruction());
      return new PhpVariableDfaStateWithInstruction<>(s.getVariableName(), combinedState,
                                                      instruction, s.getInfo());
    }
    return s;
  }

  /**
   * The predicate matches an access to a variable with the same name, or a call to an unresolvable
   * function that receives a variable of that name as an argument; every other instruction returns
   * false.
   */
  public static Function<PhpInstruction, Boolean> createVariableNameDependency(String variableName) {
    return i -> {
      if (i instanceof PhpAccessVariableInstruction) {
        return PhpLangUtil.equalsVariableNames(((PhpAccessVariableInstruction)i).getVariableName(), variableName);
      }
      if (i instanceof PhpCallInstruction) {
        return isUnresolvedFunctionWithVariableParameter(variableName, (PhpCallInstruction)i);
      }
      return false;
    };
  }

  public static boolean isUnresolvedFunctionWithVariableParameter(CharSequence variableName, PhpCallInstruction i) {
    // The parameter check comes first, so the resolve runs only for calls that actually pass the
    // variable.
    return isParameterWithNameExists(variableName, i) && i.getFunctionReference().multiResolve(false).length == 0;
  }

  private static boolean isParameterWithNameExists(CharSequence variableName, PhpCallInstruction i) {
    // Compares names with PhpLangUtil parameter-name equality, and only for arguments that are
    // plain Variable elements.
    return ContainerUtil.exists(i.getFunctionReference().getParameters(), p -> p instanceof Variable &&
                                                                               PhpLangUtil.equalsParameterNames(((Variable)p).getName(), variableName));
  }

  @Override
  @NotNull
  public PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer() {
    // The analyzer is built by the subclass and then receives this processor's dependency
    // checkers, so every analyzer produced here reports the same dependency hits.
    PhpPreviousDfaBaseStateConditionDFAnalyzer analyzer = createAnalyzer(myStopOnNegations);
    analyzer.addDependencyCheckers(myStateDependenciesCheckers);
    return analyzer;
  }

  @Override
  protected abstract @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations);

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    // Conditions inside the outer range belong to the expression being evaluated, so they are
    // skipped while traversal continues.
    if (isInnerRangeToSkip(instruction)) {
      return true;
    }
    return super.processConditionInstruction(instruction);
  }

  protected boolean isInnerRangeToSkip(PhpInstruction instruction) {
    // True only when the anchor exists and its text range lies entirely within myOuterTextRange; a
    // partial overlap is not skipped.
    PsiElement prevCond = instruction.getAnchor();
    return prevCond != null && myOuterTextRange.contains(prevCond.getTextRange());
  }

  @Override
  public boolean processCondition(PhpInstruction instruction, @Nullable PsiElement condition, boolean result) {
    // A missing condition element gives nothing to record, and traversal continues.
    if (condition == null) {
      return true;
    }
    TextRange range = condition.getTextRange();
    // A condition overlapping any range checked higher up makes the whole result ambiguous and
    // halts traversal.
    if (ContainerUtil.exists(myAlreadyCheckedRanges, range::intersects)) {
      myAmbiguous = true;
      haltTraversal();
      return false;
    }
    return super.processCondition(instruction, condition, result);
  }

  @Override
  public boolean processHostInstruction(PhpHostInstruction instruction) {
    // At the start of a foreach over the tracked array, that array is recorded as not empty. This
    // is done only when the tracked element is the iterated array and is neither the loop key nor
    // the loop value.
    if (instruction instanceof PhpForeachStartHostInstructionImpl) {
      PsiElement array = ((PhpForeachStartHostInstructionImpl)instruction).getArray();
      ForeachStatement foreach = PhpPsiUtil.getParentOfClass(array, ForeachStatement.class);
      if (sameElement(array) && foreach != null && !sameElement(foreach.getKey()) && !sameElement(foreach.getValue())) {
        return registerState(instruction, array.getTextRange(),
                             createAnalyzer().createState(array, PhpCompositeTypeState.NOT_EMPTY_CHECK));
      }
    }
    return super.processHostInstruction(instruction);
  }

  /**
   * Applies only to modifying accesses whose anchor is itself the left side of the enclosing
   * assignment. For `$a = $b ?? $c` with anchor `$a`, both `$b` and `$c` are then examined as
   * assigned values.
   */
  public boolean registerStateFromAssignedValue(PhpAccessInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
      AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(instruction.getAnchor(), AssignmentExpression.class);
      if (assignment != null && assignment.getVariable() == instruction.getAnchor()) {
        PhpPsiElement value = assignment.getValue();
        return registerStateFromWrappedAssignedValue(instruction, value, instruction.getAnchor());
      }
    }
    return false;
  }

  /**
   * Splits a value into the leaves it may evaluate to: both ternary branches (the condition is not
   * visited), both `??` operands, the inner expression of parentheses, and in global mode the
   * indexed returned arguments of a chooser function. Each leaf is passed to the processor, and
   * `&&` stops at the first leaf that returns false. Example: `$c ? ($x ?? $y) : $z` yields `$x`,
   * `$y` and `$z`.
   */
  public static boolean processWrappedValues(PsiElement value, Processor<? super PsiElement> processor, boolean global) {
    if (value instanceof TernaryExpression) {
      return processWrappedValues(((TernaryExpression)value).getTrueVariant(), processor, global) &&
             processWrappedValues(((TernaryExpression)value).getFalseVariant(), processor, global);
    }
    if (value instanceof BinaryExpression && ((BinaryExpression)value).getOperationType() == PhpTokenTypes.opCOALESCE) {
      return processWrappedValues(((BinaryExpression)value).getLeftOperand(), processor, global) &&
             processWrappedValues(((BinaryExpression)value).getRightOperand(), processor, global);
    }
    if (value instanceof ParenthesizedExpression) {
      return processWrappedValues(((ParenthesizedExpression)value).getArgument(), processor, global);
    }
    // When no indices are known or an indexed argument is missing, the chosen list is empty and
    // the call itself is handed to the processor as a leaf.
    if (value instanceof FunctionReference && global) {
      IntSet indices = PhpChooserFunctionsIndex.getReturnedIndices((FunctionReference)value);
      Collection<PsiElement> chosenArguments = createChooseArgumentState((FunctionReference)value, indices);
      if (!chosenArguments.isEmpty()) {
        return ContainerUtil.all(chosenArguments, argument -> processWrappedValues(argument, processor, true));
      }
    }
    return processor.process(value);
  }

  protected boolean registerStateFromWrappedAssignedValue(PhpInstruction instruction,
                                                          @Nullable PsiElement value,
                                                          @Nullable PsiElement variable) {
    // Every leaf must register a state for the result to be true; for a leaf that is not the whole
    // value, its recorded states are also merged with the primitive state of the whole expression.
    return processWrappedValues(value, element -> {
      if (registerStateFromAssignedValue(instruction, element, variable)) {
        if (element != value) {
          mergeWithOuterValueState(value, element);
        }
        return true;
      }
      return false;
    }, myGlobal);
  }

  /**
   * Computes the primitive type check state of the whole assigned expression. If there is one,
   * every state recorded at the leaf's range is rewrapped as a delegate state holding the leaf
   * state and that outer state, and the list replaces the range's entry through put.
   */
  private void mergeWithOuterValueState(@Nullable PsiElement value, PsiElement v) {
    PhpDfaBasedTypeState originalValueState = createAnalyzer(true).getPrimitiveTypeCheckState(value, false, true);
    if (originalValueState != null) {
      TextRange range = v.getTextRange();
      List<PhpVariableDfaState<PhpDfaBasedTypeState>> amendedStates = ContainerUtil.map(
        myProcessedRanges.get(range),
        state -> state.copy(new PhpDfaDelegateBasedTypeState("", (PhpDfaBasedTypeState)state.getState(), originalValueState)));
      put(range, amendedStates);
    }
  }

  /**
   * Maps each returned index to the call's argument at that index; if any index has no argument,
   * or there are no indices, an empty list is returned so the caller falls back to the call
   * itself.
   */
  private static Collection<PsiElement> createChooseArgumentState(FunctionReference functionCall, IntSet indices) {
    Collection<PsiElement> chosenArguments = new ArrayList<>();
    indices.forEach((IntConsumer)i -> chosenArguments.add(functionCall.getParameter(i)));
    return chosenArguments.contains(null) || chosenArguments.isEmpty() ? Collections.emptyList() : chosenArguments;
  }

  /**
   * Checks run in order. Static declarations give false. Compound assignments give false, except
   * `.=`, which records ALWAYS_STRING. A `new` with a known class records a class-equality state,
   * and other values try a primitive type state. Whatever is left falls back to a nested pass on
   * the value when restartable.
   */
  public boolean registerStateFromAssignedValue(PhpInstruction instruction,
                                                @Nullable PsiElement value,
                                                @Nullable PsiElement variable) {
    if (value == null) return false;
    CharSequence variableName = variable != null ? computeVariableName(variable) : null;
    // The enclosing assignment is searched from the value, not from the variable, so a value
    // nested deeper inside another assignment is judged by its nearest enclosing assignment.
    AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(value, AssignmentExpression.class);
    if (assignment != null && assignment.getParent() instanceof PhpStaticStatement) {
      return false;
    }
    if (assignment instanceof SelfAssignmentExpression) {
      if (((SelfAssignmentExpression)assignment).getOperationType() == PhpTokenTypes.opCONCAT_ASGN) {
        registerState(instruction, value.getTextRange(),
                      new PhpVariableDfaStateWithInstruction<>(variableName, ALWAYS_STRING, instruction));
        return true;
      }
      return false;
    }
    // Recorded before the value-specific handling, so a write counts for the loop check in
    // getState even when no state is registered for it.
    myEffectiveWriteInstruction.add(instruction);
    // A `new` whose class name cannot be determined skips the primitive check below and goes
    // straight to the nested-pass fallback.
    if (value instanceof NewExpression) {
      ClassReference reference = ((NewExpression)value).getClassReference();
      String fqn = getFQN(reference);
      if (StringUtil.isNotEmpty(fqn)) {
        PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
          new PhpVariableDfaStateWithInstruction<>(variableName,
                                                   PhpDfaBaseStateConditionDFAnalyzer.PhpClassEqualToState.createClassEqualInstance(reference.getProject(), fqn, myGlobal),
                                                   instruction);
        // The class-equality state is registered under an empty range rather than under the
        // value's range.
        registerState(instruction, TextRange.EMPTY_RANGE, state);
        return true;
      }
    }
    else if (doRegisterStateFromAssignedValue(instruction, value, variableName)) {
      return true;
    }
    return myRestartable && registerStateFromPreviousAssignedValue(instruction, value, value.getTextRange());
  }

  /**
   * In global mode, the reference is resolved strictly to methods, and their containing classes
   * are collected. Exactly one distinct class FQN is used; otherwise, and in non-global mode, the
   * reference's own FQN is returned, and null when the reference is null.
   */
  private String getFQN(ClassReference reference) {
    if (reference != null && myGlobal) {
      Set<String> fqns = reference.multiResolveStrict(Method.class)
        .stream()
        .map(Method::getContainingClass)
        .filter(Objects::nonNull)
        .map(PhpNamedElement::getFQN)
        .collect(Collectors.toSet());
      if (fqns.size() == 1) {
        return ContainerUtil.getOnlyItem(fqns);
      }
    }
    return reference != null ? reference.getFQN() : null;
  }

  protected boolean doRegisterStateFromAssignedValue(PhpInstruction instruction,
                                                                 @Nullable PsiElement value,
                                                                 CharSequence variableName) {
    if (value == null) return false;
    // The analyzer is created with stopOnNegations set to true here, independent of this
    // processor's setting.
    PhpDfaBasedTypeState primitiveTypeCheckState = createAnalyzer(true).getPrimitiveTypeCheckState(value, false, true);
    if (primitiveTypeCheckState != null) {
      PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
        new PhpVariableDfaStateWithInstruction<>(variableName, primitiveTypeCheckState, instruction);
      registerState(instruction, value.getTextRange(), state);
      // After registering the primitive state, a nested pass may add earlier facts about the
      // value, but true is returned whatever that pass finds.
      if (myRestartable) {
        registerStateFromPreviousAssignedValue(instruction, value, value.getTextRange());
      }
      return true;
    }
    return false;
  }

  /**
   * Default ignores the element and returns the tracked name; subclasses may derive the name from
   * the element.
   */
  protected CharSequence computeVariableName(PsiElement variable) {
    return myVariableName;
  }

  /**
   * Needs argument info for the value. A new analyzer for that argument uses the value's range as
   * its outer range, so the value's own instructions are skipped, and it starts from the current
   * state rebound to this instruction. It runs only when this instruction strictly precedes the
   * current state's instruction: with numbers 5 and 9 it runs, with 9 and 9 it does not. Its
   * result is renamed to myArgumentName before being registered.
   */
  private boolean registerStateFromPreviousAssignedValue(PhpInstruction instruction,
                                                         PsiElement value,
                                                         TextRange range) {
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(value, myGlobal);
    if (info != null) {
      PhpPreviousDfaAnalyzerProcessor analyzer =
        PhpConditionAlreadyCheckedInspection.createAnalyzer(myProject, info.getArgumentName(), myStopOnNegations,
                                                            value.getTextRange(), value, createStateWithInstruction(instruction),
                                                            info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo ? (PhpStateArgumentInfo.PhpFunctionStateArgumentInfo)info : null, myGlobal);
      if (analyzer != null && instruction.num() < myCurrentState.getInstruction().num()) {
        PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> previousState = getStateFromPreviousInstruction(instruction, analyzer);
        return registerStateFromPreviousInstruction(instruction, range, updateWithCurrentVariableName(previousState));
      }
    }
    return false;
  }

  @NotNull
  private PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> createStateWithInstruction(PhpInstruction instruction) {
    return new PhpVariableDfaStateWithInstruction<>(myCurrentState.getVariableName(),
                                                    myCurrentState.getState(),
                                                    instruction, myCurrentState.getInfo());
  }

  @Nullable
  private PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> updateWithCurrentVariableName(@Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateFromPreviousInstruction) {
    if (stateFromPreviousInstruction != null && myArgumentName != null) {
      return new PhpVariableDfaStateWithInstruction<>(myArgumentName, stateFromPreviousInstruction.getState(),
                                                      stateFromPreviousInstruction.getInstruction(),
                                                      stateFromPreviousInstruction.getInfo());

    }
    return null;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    // The generic checks (stop condition, inner-range skip, dependency invalidation) run first and
    // can end the path before the array-specific handling.
    if (!processInstruction(instruction)) return false;
    ArrayAccessExpression anchor = (ArrayAccessExpression)instruction.getAnchor();
    // A write into an element of the tracked array, such as `$a[0] = 1` while tracking `$a`, makes
    // the state unknown and ends this path.
    if (sameElement(anchor.getValue()) &&
        PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), myGlobal)) {
      setUnknownState(instruction, computeVariableName(instruction, anchor.getValue()));
      return false;
    }
    return super.processArrayAccessInstruction(instruction);
  }

  @Nullable
  protected CharSequence computeVariableName(PhpArrayAccessInstruction instruction, PsiElement anchor) {
    return computeVariableName(anchor);
  }

  @Override
  public @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    // Only field and function-reference anchors get a declared integer range state; it is bound to
    // the current state's instruction.
    PhpDfaBasedTypeState rangesState = myAnchor instanceof FieldReference || myAnchor instanceof FunctionReference ?
           PhpDfaBaseStateConditionDFAnalyzer.getIntBoundRangesState(myAnchor, myGlobal) : null;
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>
      rangeVariableState = rangesState != null ? new PhpVariableDfaStateWithInstruction<>(computeVariableName(myAnchor),
                                                                                         rangesState, myCurrentState.getInstruction()) : null;
    // In the ambiguous case, or when a loop revisit occurred and some examined write lies after
    // the revisited instruction, only the declared range state (possibly null) is returned.
    // Example: the revisit stores instruction 4 and a write at 7 exists, so the collected facts
    // are dropped.
    if (myAmbiguous || myRecurrentlyProcessedInstruction != null &&
                       ContainerUtil.exists(myEffectiveWriteInstruction, i -> i.num() > myRecurrentlyProcessedInstruction.num())) {
      return rangeVariableState;
    }
    if (myRestartable) {
      // Queued nested processors run here, after traversal, each over the predecessors of its
      // instruction, and their renamed results are registered under the processor's outer range.
      for (Map.Entry<PhpInstruction, Collection<PhpPreviousDfaAnalyzerProcessor>> entry : myPreviousStatesProcessors.entrySet()) {
        for (PhpPreviousDfaAnalyzerProcessor processor : entry.getValue()) {
          PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = getStateFromPreviousInstruction(entry.getKey(), processor);
          registerStateFromPreviousInstruction(entry.getKey(), processor.myOuterTextRange, updateWithCurrentVariableName(state));
        }
      }
    }
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = super.getState();
    if (state == null) {
      return rangeVariableState;
    }
    if (rangeVariableState != null) {
      // Base state and range state are combined into one delegate state, with the base state first
      // and its variable name kept.
      return composeStates(rangeVariableState, state, "COMBINED WITH DECLARED RANGE");
    }
    return state;
  }

  @Override
  protected PhpDfaBasedTypeState composeStrictState(PhpDfaBasedTypeState state) {
    if (state instanceof PhpDfaDelegateBasedTypeState && state.coveredBy(myProject, PhpDfaBaseStateConditionDFAnalyzer.ALWAYS_BOOL, myGlobal)) {
      boolean trueCompatible = state.coveredBy(myProject, PhpDfaBasedTypeState.NOT_FALSE, myGlobal);
      boolean falseCompatible = state.coveredBy(myProject, PhpDfaBaseStateConditionDFAnalyzer.PROBABLY_FALSE, myGlobal);
      if (trueCompatible && !falseCompatible) {
        state = new PhpCompositeTypeState(state, PhpDfaBaseStateConditionDFAnalyzer.STRICT_ALWAYS_TRUE);
      }
      else if (!trueCompatible && falseCompatible) {
        state = new PhpCompositeTypeState(state, PhpDfaBasedTypeState.ALWAYS_FALSE);
      }
    }
    for (PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker checker : PRIMITIVE_TYPE_CHECKERS) {
      PhpCompositeTypeState strictComparison = composeStrictStateFromPrimitiveCheckers(state, checker);
      if (strictComparison != null) {
        state = strictComparison;
      }
    }

    // Last step, for non-ambiguous delegate states: for each ordered pair of distinct delegates,
    // ambiguous children of the first that the second excludes are recorded as skipped.
    if (state instanceof PhpDfaDelegateBasedTypeState && !(state instanceof PhpAmbiguousCompositeTypeState)) {
      List<PhpDfaBasedTypeState> delegates = ((PhpDfaDelegateBasedTypeState)state).delegates().toList();
      for (PhpDfaBasedTypeState delegate : delegates) {
        for (PhpDfaBasedTypeState secondDelegate : delegates) {
          if (delegate == secondDelegate) continue;
          // A fresh visited set per pair; adding the excluded child to it stops the recursion from
          // descending into that child afterwards.
          HashSet<PhpDfaBasedTypeState> visited = new HashSet<>();
          processAmbiguousDelegatesRecursively(delegate, visited, (parent, child) -> {
            if (secondDelegate != child && secondDelegate.excludedBy(myProject, child, false)) {
              mySkippedStates.putValue(parent, child);
              visited.add(child);
            }
          });
        }
      }
    }
    return state;
  }

  /**
   * Depth-first walk that visits each state at most once per visited set. An ambiguous composite
   * reports each direct child that is not itself ambiguous, paired with the composite, and every
   * delegate-based state recurses into its delegates.
   */
  private static void processAmbiguousDelegatesRecursively(PhpDfaBasedTypeState delegate,
                                                           Collection<PhpDfaBasedTypeState> visited,
                                                           BiConsumer<PhpDfaBasedTypeState, PhpDfaBasedTypeState> consumer) {
    if (!visited.add(delegate)) {
      return;
    }
    if (delegate instanceof PhpAmbiguousCompositeTypeState) {
      ((PhpAmbiguousCompositeTypeState)delegate).delegates()
        .filter(e -> !(e instanceof PhpAmbiguousCompositeTypeState)).forEach(d -> consumer.accept(delegate, d));
    }
    if (delegate instanceof PhpDfaDelegateBasedTypeState) {
      ((PhpDfaDelegateBasedTypeState)delegate).delegates().forEach(d -> processAmbiguousDelegatesRecursively(d, visited, consumer));
    }
  }

  /**
   * Applies only when the state is a delegate state covered by the checker. It collects
   * non-negated comparison delegates whose compared operand maps to the same primitive checker and
   * turns them into strict forms, then appends the original state. A composite is returned only if
   * at least one comparison matched (array length above 1); otherwise null leaves the state
   * unchanged.
   */
  @Nullable
  private PhpCompositeTypeState composeStrictStateFromPrimitiveCheckers(PhpDfaBasedTypeState state,
                                                                        PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker checker) {
    if (state instanceof PhpDfaDelegateBasedTypeState && state.coveredBy(myProject, checker, myGlobal)) {
      PhpDfaBasedTypeState[] strictComparisons =
        StreamEx.of(((PhpDfaDelegateBasedTypeState)state).delegates())
          .select(PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.class)
          .filter((c) -> !c.isNegated())
          .filter(c -> isProducingSameTypeContract(checker, c))
          .map(PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison::createStrict)
          .append(state)
          .toArray(PhpDfaBasedTypeState.EMPTY_ARRAY);
      if (strictComparisons.length > 1) {
        return new PhpCompositeTypeState(strictComparisons);
      }
    }
    return null;
  }

  private boolean isProducingSameTypeContract(PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker checker, PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison c) {
    // The operand's type from an identity check on a scalar is mapped to primitive checker names,
    // and the comparison qualifies when the checker's name is among them.
    PhpType comparisonType = c.getComparisonOperand().getTypeFromIdentityCheckOnScalar(myGlobal);
    return PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(comparisonType).contains(checker.getPrimitiveTypeCheckerName());
  }

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    // Checked before the inner-range skip, so a stop instruction inside the outer range still ends
    // the path; the injected state is registered at its anchor when both exist.
    if (myConditionToStop != null && myConditionToStop.test(instruction)) {
      if (myInjectedState != null && instruction.getAnchor() != null) {
        registerState(instruction, instruction.getAnchor().getTextRange(), myInjectedState);
      }
      return false;
    }
    if (isInnerRangeToSkip(instruction)) {
      return true;
    }
    // A possible change to a dependency makes earlier facts unreliable, so the result is marked
    // ambiguous and traversal halts.
    if (dependenciesMayBeInvalidated(instruction, myStateDependenciesCheckers, myGlobal)) {
      myAmbiguous = true;
      haltTraversal();
      return false;
    }
    return super.processInstruction(instruction);
  }

  /**
   * Any matching checker invalidates on a call. On an access it invalidates only when the access
   * is not a local read, some checker matches, and the access is modifying. Every other
   * instruction returns false.
   */
  public static boolean dependenciesMayBeInvalidated(PhpInstruction instruction,
                                                     Collection<Function<PhpInstruction, Boolean>> checkers,
                                                     boolean global) {
    if (instruction instanceof PhpCallInstruction) {
      return ContainerUtil.exists(checkers, checker -> checker.apply(instruction));
    }
    if (instruction instanceof PhpAccessInstruction &&
        !isLocalRead(((PhpAccessInstruction)instruction).getAccess()) &&
        ContainerUtil.exists(checkers, checker -> checker.apply(instruction))) {
      return PhpConditionAlreadyCheckedInspection.isModifyingAccess(((PhpAccessInstruction)instruction).getAccess(), global);
    }
    return false;
  }

  private static boolean isLocalRead(PhpAccessInstruction.Access access) {
    // A plain read counts as local; a read-or-read-ref access does not, because it may also take a
    // reference, so it goes on to the modifying check.
    return !(access instanceof PhpAccessInstruction.ReadOrReadRefAccess) && access.isRead();
  }

  protected void registerUnsetOrUnknownState(PhpAccessInstruction instruction, CharSequence variableName) {
    // An unset access records NOT_ISSET at the anchor's range; any other access replaces the state
    // with UNKNOWN.
    if (instruction.getAccess().isUnset()) {
      PsiElement anchor = instruction.getAnchor();
      registerState(instruction, anchor.getTextRange(),
                    new PhpVariableDfaStateWithInstruction<>(variableName,
                                                             PhpDfaBaseStateConditionDFAnalyzer.NOT_ISSET,
                                                             instruction));
    }
    else {
      setUnknownState(instruction, variableName);
    }
  }

  protected void setUnknownState(PhpInstruction instruction, CharSequence variableName) {
    // Replaces the current state with UNKNOWN bound to the instruction.
    setState(new PhpVariableDfaStateWithInstruction<>(variableName, PhpDfaBasedTypeState.UNKNOWN, instruction));
  }

  /**
   * Decides whether a PSI element is the tracked element; used for foreach arrays, keys, values
   * and array-access bases.
   */
  public abstract boolean sameElement(@Nullable PsiElement element);

  @Override
  protected boolean registerState(PhpInstruction instruction, TextRange outerRange, @NotNull PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    // Only when the base registration returns false: a condition instruction queues a fresh
    // processor for the same outer range, carrying the stop condition and injected state, and any
    // instruction may queue a follow-up pass from a variable comparison.
    boolean result = super.registerState(instruction, outerRange, state);
    if (!result) {
      if (instruction instanceof PhpConditionInstruction) {
        PhpPreviousDfaAnalyzerProcessor processor = createProcessor(outerRange);
        if (myConditionToStop != null) {
          processor.myConditionToStop = myConditionToStop;
        }
        if (myInjectedState != null) {
          processor.myInjectedState = myInjectedState;
        }
        registerProcessorToRestartPassForPreviousStates(instruction, processor);
      }
      registerStateFromVariableComparisons(instruction, outerRange, state.getState());
    }
    return result;
  }

  /**
   * Runs only when restartable and the state is a non-negated variable check with argument info.
   * It searches the last DFA instruction's anchor for the first PHP element with the same argument
   * name, then queues an analyzer for that argument that starts from the unchanged current state.
   */
  private void registerStateFromVariableComparisons(PhpInstruction instruction, TextRange outerRange, PhpDfaBasedTypeState dfaState) {
    if (!myRestartable) return;
    PhpStateArgumentInfo info = getInfoFromVariableComparisons(dfaState);
    if (info == null) return;
    PsiElement variable = ContainerUtil.find(PsiTreeUtil.findChildrenOfType(myLastDfaInstruction.getAnchor(), PhpPsiElement.class),
                                             element -> sameInfo(info, element));
    if (variable == null) return;
    PhpPreviousDfaAnalyzerProcessor analyzer =
      PhpConditionAlreadyCheckedInspection.createAnalyzer(myProject, info.getArgumentName(),
                                                          myStopOnNegations,
                                                          outerRange, variable, myCurrentState,
                                                          info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo ? (PhpStateArgumentInfo.PhpFunctionStateArgumentInfo)info : null, myGlobal);
    if (analyzer != null) {
      registerProcessorToRestartPassForPreviousStates(instruction, analyzer);
    }
  }

  private void registerProcessorToRestartPassForPreviousStates(PhpInstruction instruction, PhpPreviousDfaAnalyzerProcessor processor) {
    if (!myRestartable) return;
    // Only instructions at or before the current state's instruction are queued (`<=`), unlike the
    // strict `<` used for assigned values.
    if (instruction.num() <= myCurrentState.getInstruction().num()) {
      myPreviousStatesProcessors.putValue(instruction, processor);
    }
  }

  @Nullable
  private static PhpStateArgumentInfo getInfoFromVariableComparisons(PhpDfaBasedTypeState dfaState) {
    // Only the two variable-check state kinds carry argument info here; negated checks and other
    // states give null.
    if (dfaState instanceof PhpVariableBasedTypeState && !((PhpVariableBasedTypeState)dfaState).isNegated()) {
      if (dfaState instanceof PhpStrictVariableCheckDfaBasedTypeState) {
        return ((PhpStrictVariableCheckDfaBasedTypeState)dfaState).myArgumentInfo;
      }
      if (dfaState instanceof PhpVariableCheckDfaBasedTypeState) {
        return ((PhpVariableCheckDfaBasedTypeState)dfaState).myArgumentInfo;
      }
    }
    return null;
  }

  private boolean sameInfo(PhpStateArgumentInfo info, PsiElement v) {
    // Elements match on argument name alone; an element that yields no info never matches.
    PhpStateArgumentInfo curInfo = PhpStateArgumentInfo.tryCreateInfo(v, myGlobal);
    return curInfo != null && curInfo.getArgumentName().equals(info.getArgumentName());
  }

  protected boolean registerStateFromPreviousInstruction(PhpInstruction instruction,
                                                         TextRange outerRange,
                                                         PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s) {
    // Null, unknown states and states for another variable are rejected. The state's instruction
    // must strictly precede the given one: with 3 before 6 the state is merged into the range,
    // with 6 and 6 it is ignored.
    if (s == null || isUnknown(s) || !sameVariableName(s.getVariableName())) return false;
    PhpInstruction prevInstruction = s.getInstruction();
    if (prevInstruction != null && prevInstruction.num() < instruction.num()) {
      put(outerRange, composeStates(outerRange, s));
      return true;
    }
    return false;
  }

  /**
   * Each state already at the range that has the tracked name becomes a composite with s, and the
   * others are kept as they are; an empty range yields just s. The list is copied because the
   * caller replaces the range's entry with the result.
   */
  @NotNull
  protected List<PhpVariableDfaState<PhpDfaBasedTypeState>> composeStates(TextRange outerRange,
                                                                          PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s) {
    List<PhpVariableDfaState<PhpDfaBasedTypeState>> composed = new ArrayList<>();
    for (PhpVariableDfaState<PhpDfaBasedTypeState> dfaState : new ArrayList<>(myProcessedRanges.get(outerRange))) {
      if (sameVariableName(dfaState.getVariableName())) {
        composed.add(new PhpVariableDfaState<>(dfaState.getVariableName(),
                                               new PhpCompositeTypeState(dfaState.getState(),
                                                                         s.getState())));
      }
      else {
        composed.add(dfaState);
      }
    }
    return composed.isEmpty() ? Collections.singletonList(s) : composed;
  }

  @Nullable
  protected PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getStateFromPreviousInstruction(PhpInstruction instruction,
                                                                                                      PhpPreviousDfaAnalyzerProcessor processor) {
    // Beyond the depth limit no nested pass runs, and null is returned, which callers treat as no
    // state.
    if (myDepth > DEPTH_LIMIT) {
      return null;
    }
    // The child's minimum start offset is lowered to the smallest start among the parent's
    // processed and checked ranges. Example: parent minimum 30 and ranges starting at 40 and 25
    // give the child 25.
    processor.myProcessedRangesMinStartOffset = myProcessedRangesMinStartOffset;
    processor.myAlreadyCheckedRanges.addAll(myProcessedRanges.keySet());
    processor.myProcessedRangesMinStartOffset = Math.min(processor.myProcessedRangesMinStartOffset, findMinStartOffset(myProcessedRanges.keySet()));
    processor.myAlreadyCheckedRanges.addAll(myAlreadyCheckedRanges);
    processor.myProcessedRangesMinStartOffset = Math.min(processor.myProcessedRangesMinStartOffset, findMinStartOffset(myAlreadyCheckedRanges));
    if (myConditionToStop != null) {
      processor.setConditionToStop(myConditionToStop);
    }
    processor.myDepth = myDepth + 1;
    // The child walks the predecessors of the instruction, and its getState may in turn run its
    // own queued processors.
    PhpControlFlowUtil.processPredecessors(instruction, false, processor);
    return processor.getState();
  }
  
  private static int findMinStartOffset(@NotNull Collection<TextRange> ranges) {
    // An empty collection yields Integer.MAX_VALUE, so it never lowers a minimum in the Math.min
    // calls above.
    return ranges.stream().mapToInt(TextRange::getStartOffset).min().orElse(Integer.MAX_VALUE);
  }

  /**
   * Supplies the processor queued for condition instructions in registerState; it receives only
   * the outer range, and the caller copies the stop condition and injected state.
   */
  protected abstract PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange);

  @Override
  public void handleSelfInstructionRecurringProcess(@NotNull PhpInstruction originalInstruction,
                                                    @NotNull PhpInstruction recurrentlyProcessedInstruction) {
    // Stores the original instruction rather than the recurring one, and getState compares
    // examined writes against its number.
    myRecurrentlyProcessedInstruction = originalInstruction;
  }

  /**
   * Returns the live multimap filled by composeStrictState, not a copy.
   */
  public MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> getSkippedStates() {
    return mySkippedStates;
  }
}
