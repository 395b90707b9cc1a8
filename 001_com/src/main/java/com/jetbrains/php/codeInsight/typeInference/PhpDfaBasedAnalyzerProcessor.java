/*
 * Walks control-flow instructions looking for conditions that constrain one variable, or any
 * variable when no name is given. It runs a data-flow analysis on each such condition and merges
 * the results into one state. Each analysed condition's text range is stored in myProcessedRanges
 * with its state, so a condition reached again along another path is not analysed twice. Writes,
 * reference writes and unsets of the tracked variable end a path, while eval, include and the
 * entry point mark the result ambiguous and halt traversal. Subclasses supply the state type E
 * through the unknown, empty and merge hooks, and callers read the outcome from getState after the
 * walk.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpSwitchCaseAwareInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEvalInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpVariableDfaStateWithInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * E is the analysis-specific state value; S parameterizes both the switch-aware superclass and the
 * condition analyzer.
 */
public abstract class PhpDfaBasedAnalyzerProcessor<E, S extends
  PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<E>> extends PhpSwitchCaseAwareInstructionProcessor<S> {
  @Nullable
  protected final CharSequence myVariableName;
  @Nullable
  protected final PsiElement myAnchor;
  /**
   * Maps each analysed condition range to its wrapped states, and setState stores under the empty
   * range; getState reads every value regardless of key.
   */
  protected final MultiMap<TextRange, PhpVariableDfaState<E>> myProcessedRanges = MultiMap.create();
  /**
   * Once set, getState returns null whatever states were collected.
   */
  protected boolean myAmbiguous;
  /**
   * A non-null value only keeps processEntryPointInstruction from marking the result ambiguous;
   * its contents are not read in this class.
   */
  @Nullable
  protected PhpVariableDfaState<E> myInjectedState = null;
  /**
   * Instruction of the latest condition that gave a known state for the tracked name; getState
   * attaches it to its result.
   */
  protected PhpInstruction myLastDfaInstruction;
  /**
   * Smallest start offset of any stored range, so processCondition can skip scanning keys when a
   * condition ends before it. Example: with ranges starting at 120 and 300, a condition spanning
   * 40 to 80 ends at 80, below 120, and goes straight to analysis. After setState stores the empty
   * range this becomes 0 and the scan always runs.
   */
  protected int myProcessedRangesMinStartOffset = Integer.MAX_VALUE;

  public PhpDfaBasedAnalyzerProcessor(@Nullable CharSequence name, @Nullable PsiElement anchor) {
    myVariableName = name;
    myAnchor = anchor;
  }

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    // Code run through eval can't be followed by the analysis, so traversal halts and getState
    // will return null.
    if (instruction instanceof PhpEvalInstructionImpl) {
      myAmbiguous = true;
      haltTraversal();
      return false;
    }

    return super.processInstruction(instruction);
  }

  @Override
  protected boolean processBaseConditionInstruction(PhpConditionInstruction instruction) {
    super.processBaseConditionInstruction(instruction);

    return processCondition(instruction, instruction.getCondition(), instruction.getResult());
  }

  public boolean processCondition(PhpInstruction instruction, @Nullable PsiElement condition, boolean result) {
    // The anchor's own condition is skipped so it does not constrain itself; true is the same
    // result given for conditions that are of no interest.
    if (condition == null || myAnchor != null && condition == myAnchor) {
      return true;
    }

    TextRange outerRange = condition.getTextRange();
    // The earlier result is reused only when this condition overlaps a stored range; the offset
    // test rules the scan out cheaply first.
    if (outerRange.getEndOffset() >= myProcessedRangesMinStartOffset &&
        ContainerUtil.exists(myProcessedRanges.keySet(), outerRange::intersects)) {
      // Looks up the exact range, so a condition that merely overlaps another gets null here and
      // just returns true.
      PhpVariableDfaState<E> alreadyComputedState = ContainerUtil.getFirstItem(myProcessedRanges.get(outerRange));

      if (alreadyComputedState != null) {
        // Adds an unknown state for that same variable under this range, so if it is the tracked
        // variable getState will then report unknown.
        putValue(outerRange,
                 new PhpVariableDfaStateWithInstruction<>(alreadyComputedState
                                                            .getVariableName(), getUnknown(), instruction));

        // For the tracked variable, or any variable when no name is set, the path ends here with
        // false; otherwise the walk continues.
        if (myVariableName == null || alreadyComputedState.getVariableName().equals(myVariableName)) {
          return false;
        }
      }

      return true;
    }

    PhpConditionDFAnalyzer<S> analyzer = getAnalyzer();

    @NotNull PhpVariableDfaState<E> state = performDFA(instruction, condition, result, analyzer);

    return registerState(instruction, outerRange, state);
  }

  private void putValue(TextRange outerRange, PhpVariableDfaStateWithInstruction<E> value) {
    myProcessedRanges.putValue(outerRange, value);
    myProcessedRangesMinStartOffset = Math.min(outerRange.getStartOffset(), myProcessedRangesMinStartOffset);
  }

  protected void put(TextRange range, List<PhpVariableDfaState<E>> amendedStates) {
    myProcessedRanges.put(range, amendedStates);
    myProcessedRangesMinStartOffset = Math.min(range.getStartOffset(), myProcessedRangesMinStartOffset);
  }

  @Override
  protected PhpConditionDFAnalyzer<S> getAnalyzer() {
    // Builds a new analyzer on every call instead of caching one, so each condition gets a fresh
    // analyzer.
    return createAnalyzer();
  }

  protected boolean registerState(PhpInstruction instruction, TextRange outerRange, @NotNull PhpVariableDfaState<E> state) {
    PhpVariableDfaStateWithInstruction<E> value = wrapWithInstruction(instruction, state);
    putValue(outerRange, value);

    // A known result for the tracked name ends this path and remembers the instruction; unknown
    // results, or results for another variable, are stored but let the walk continue.
    if (!isUnknown(state) && sameVariableName(state.getVariableName())) {
      myLastDfaInstruction = instruction;
      return false;
    }

    return true;
  }

  @NotNull
  public static <E> PhpVariableDfaStateWithInstruction<E> wrapWithInstruction(@Nullable PhpInstruction instruction, @NotNull PhpVariableDfaState<E> state) {
    // Keeps the argument info when the analyzer's state carries one, so getState can hand it back.
    PhpStateArgumentInfo info =
      state instanceof PhpVariableDfaStateWithInfo ? ((PhpVariableDfaStateWithInfo)state).getInfo() : null;

    return new PhpVariableDfaStateWithInstruction<>(state.getVariableName(), state.getState(), instruction, info);
  }

  @NotNull
  protected abstract E getUnknown();

  public abstract boolean isUnknown(@NotNull PhpVariableDfaState<E> state);

  @NotNull
  public abstract PhpConditionDFAnalyzer<S> createAnalyzer();

  protected boolean sameVariableName(CharSequence name) {
    return myVariableName == null || PhpLangUtil.equalsVariableNames(name, myVariableName);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    super.processAccessVariableInstruction(instruction);

    // With no tracked name every variable matches, so any write ends the path.
    if (sameVariableName(instruction.getVariableName())) {
      PhpAccessInstruction.Access access = instruction.getAccess();

      // A write, reference write or unset of the tracked variable returns false, ending this path
      // just as a matching condition does.
      if (access.isWriteRef() || access.isUnset()) {
        return false;
      }

      if (access.isWrite()) {
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    super.processArrayAccessInstruction(instruction);

    // Writes are matched against the name from getBaseVariableName, while unset is matched against
    // the instruction's own variable name.
    CharSequence name = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);

    PhpAccessInstruction.Access access = instruction.getAccess();

    if (sameVariableName(name) && (access.isWrite() || access.isWriteRef()) || sameVariableName(instruction.getVariableName()) && access.isUnset()) {
      return false;
    }

    return super.processArrayAccessInstruction(instruction);
  }

  protected void setState(PhpVariableDfaStateWithInstruction<E> value) {
    // The empty range keys a state not tied to any condition; storing it also drops the minimum
    // start offset to 0.
    putValue(TextRange.EMPTY_RANGE, value);
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    super.processEntryPointInstruction(instruction);

    // Reaching the entry point makes the result ambiguous unless a state was injected; either way
    // traversal halts.
    myAmbiguous = myInjectedState == null;
    haltTraversal();

    return super.processEntryPointInstruction(instruction);
  }

  @Override
  public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
    myAmbiguous = true;
    haltTraversal();
    return false;
  }

  @Nullable
  public PhpVariableDfaStateWithInstruction<E> getState() {
    if (myAmbiguous) {
      return null;
    }

    // Drops the empty sentinel, compared by identity, and any state recorded for another variable.
    List<PhpVariableDfaState<E>> states =
      myProcessedRanges.values().stream().filter(s -> s != getEmpty()).filter(s -> sameVariableName(s.getVariableName())).toList();
    // One unknown state decides the result: it is unknown, named after the tracked variable and
    // tied to the last matching instruction.
    if (ContainerUtil.exists(states, s -> isUnknown(s))) {
      return new PhpVariableDfaStateWithInstruction<>(myVariableName, getUnknown(), myLastDfaInstruction);
    }

    PhpVariableDfaState<E> firstState = ContainerUtil.getFirstItem(states);
    if (firstState == null) {
      return null;
    }
    // Folds the states pairwise with createAmbiguousState; for A, B, C the result is
    // createAmbiguousState(createAmbiguousState(A, B), C), and a single state is passed through
    // unchanged.
    E composedState = states.stream().map(PhpVariableDfaState::getState).reduce((left, right) -> createAmbiguousState(left, right)).orElse(null);

    if (composedState == null) {
      return null;
    }

    // Argument info is taken from the first state only; the name also comes from it, and the
    // merged value goes through composeStrictState.
    PhpStateArgumentInfo info =
      firstState instanceof PhpVariableDfaStateWithInstruction ? ((PhpVariableDfaStateWithInstruction<E>)firstState).getInfo() : null;

    return new PhpVariableDfaStateWithInstruction<>(firstState.getVariableName(), composeStrictState(composedState), myLastDfaInstruction, info);
  }

  protected E composeStrictState(E state) {
    return state;
  }

  protected abstract E createAmbiguousState(E left, E right);

  @NotNull
  protected abstract PhpVariableDfaState<E> getEmpty();

  public void setInjectedState(PhpVariableDfaState<E> injectedState) {
    myInjectedState = injectedState;
  }

  @Override
  public boolean shouldSkipAmbiguousPredecessors() {
    return true;
  }

  /**
   * State that also records the instruction that produced it and optional argument info; copy
   * keeps both and swaps only the value.
   */
  public static class PhpVariableDfaStateWithInstruction<E> extends PhpVariableDfaState<E> {
    private final PhpInstruction myInstruction;
    @Nullable
    private final PhpStateArgumentInfo myInfo;

    public PhpVariableDfaStateWithInstruction(CharSequence variableName, E state, PhpInstruction instruction,
                                              @Nullable PhpStateArgumentInfo info) {
      super(variableName, state);
      myInstruction = instruction;
      myInfo = info;
    }

    public PhpVariableDfaStateWithInstruction(CharSequence variableName, E state, PhpInstruction instruction) {
      this(variableName, state, instruction, null);
    }

    public PhpInstruction getInstruction() {
      return myInstruction;
    }

    public PhpStateArgumentInfo getInfo() {
      return myInfo;
    }

    @Override
    public PhpVariableDfaStateWithInstruction<E> copy(E state) {
      return new PhpVariableDfaStateWithInstruction<>(getVariableName(), state, getInstruction(), getInfo());
    }
  }
  /**
   * Pair of variable name and state value; copy keeps the name and replaces the value.
   */
  public static class PhpVariableDfaState<E> extends Pair<CharSequence, E> {
    public PhpVariableDfaState(CharSequence variableName, E state) {
      super(variableName, state);
    }

    public CharSequence getVariableName() {
      return first;
    }

    public E getState() {
      return second;
    }

    public PhpVariableDfaState<E> copy(E state) {
      return new PhpVariableDfaState<>(first, state);
    }
  }
}
