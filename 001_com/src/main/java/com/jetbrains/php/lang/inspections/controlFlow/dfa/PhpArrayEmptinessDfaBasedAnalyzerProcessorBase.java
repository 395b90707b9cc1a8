/*
 * Base for data-flow processors that track whether an array is known to be empty, known to be not
 * empty, or unknown along control-flow paths. Subclasses decide through sameElement which PSI
 * element counts as the tracked array. The base supplies the three states and merges two paths to
 * EMPTY only when both are EMPTY. At a modifying array access on the tracked element it resets the
 * state to UNKNOWN and records that instruction.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpArrayEmptinessDfaBasedAnalyzerProcessorBase<S extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState>>
  extends PhpDfaBasedAnalyzerProcessor<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState, S> {
  /**
   * Shared starting state with an empty name and UNKNOWN emptiness, returned by getEmpty.
   */
  public static final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> EMPTY =
    new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<>("", PhpArrayEmptinessState.UNKNOWN);

  public PhpArrayEmptinessDfaBasedAnalyzerProcessorBase(@Nullable CharSequence name, @Nullable PsiElement variable) {
    super(name, variable);
  }

  @Override
  protected @NotNull PhpArrayEmptinessState getUnknown() {
    return PhpArrayEmptinessState.UNKNOWN;
  }

  @Override
  protected PhpArrayEmptinessState createAmbiguousState(PhpArrayEmptinessState existedState, PhpArrayEmptinessState newState) {
    // When paths join, EMPTY with EMPTY stays EMPTY; any other pair, even NOT_EMPTY with
    // NOT_EMPTY, becomes UNKNOWN.
    return existedState == PhpArrayEmptinessState.EMPTY && newState == PhpArrayEmptinessState.EMPTY
           ? PhpArrayEmptinessState.EMPTY
           : PhpArrayEmptinessState.UNKNOWN;
  }

  public enum PhpArrayEmptinessState {
    EMPTY, NOT_EMPTY, UNKNOWN
  }

  @Override
  public boolean isUnknown(@NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> state) {
    return state.getState() == PhpArrayEmptinessState.UNKNOWN;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    PhpPsiElement anchor = instruction.getAnchor();
    // Unwraps nested accesses such as $a['x']['y'] down to the base $a, so writes into
    // sub-elements also count as touching the tracked array.
    while (anchor instanceof ArrayAccessExpression) {
      anchor = ((ArrayAccessExpression)anchor).getValue();
    }
    // A modifying access such as $a[] = 1 makes emptiness unknown: the state is set to UNKNOWN
    // with this instruction attached, and false is returned without delegating to the superclass.
    if (sameElement(anchor) && PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), true)) {
      setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(myVariableName, getUnknown(), instruction));
      return false;
    }
    return super.processArrayAccessInstruction(instruction);
  }

  @Override
  protected @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> getEmpty() {
    return EMPTY;
  }

  public abstract boolean sameElement(@Nullable PsiElement element);
}
