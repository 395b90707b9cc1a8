package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the state a condition puts one kind of checked value in (a variable, a field, an array element, a call's
 * result ...). With no element to anchor on, every value of its kind counts. The conditions are read as written, or
 * with the operands of a binary expression swapped.
 */
public abstract class PhpInitialDfaBasedTypeStateAnalyzer<S extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> {
  protected @Nullable PsiElement myAnchor;
  /**
   * On by default. setNonGlobal can only turn it off.
   */
  protected boolean myGlobal = true;
  protected final boolean myReverseBinaryExpression;
  /**
   * Only the last condition that gave a matching state is kept.
   */
  private @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> myState;

  protected PhpInitialDfaBasedTypeStateAnalyzer(boolean reverseBinaryExpression) {
    myReverseBinaryExpression = reverseBinaryExpression;
  }

  /** Makes the analysis local: nothing that needs other files is consulted. */
  public void setNonGlobal() {
    myGlobal = false;
  }

  public @NotNull PhpConditionDFAnalyzer<S> createAnalyzer() {
    // Negations are not a stopping point unless a subclass asks for it.
    return createAnalyzer(false);
  }

  protected abstract @NotNull PhpConditionDFAnalyzer<S> createAnalyzer(boolean stopOnNegations);

  /**
   * Whether a state name is that of the value tracked (any value of the kind when there is no anchor). By default every
   * name is: the analyzer keeps to the tracked value itself.
   */
  protected boolean sameVariableName(CharSequence name) {
    return true;
  }

  public boolean isUnknown(@NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    return state.getState().is(PhpDfaBasedTypeState.UNKNOWN);
  }

  /** Reads the state the condition, taken with the result, gives the tracked value at the instruction. */
  public void processCondition(@NotNull PhpInstruction instruction, @Nullable PsiElement condition, boolean result) {
    if (condition == null) return;
    // Each condition gets a new analyzer, so changes to the anchor or to global take effect on the
    // next call.
    S state = createAnalyzer().performDFA(condition, result);
    // Unknown results, unnamed results and other values' results leave the earlier state in place.
    if (!isUnknown(state) && state.getVariableName() != null && sameVariableName(state.getVariableName())) {
      // Tied to the instruction, so readers know where the state holds.
      myState = PhpDfaBasedAnalyzerProcessor.wrapWithInstruction(instruction, state);
    }
  }

  /** The state found, or null when the condition tells nothing about a value of the kind. */
  public @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    return myState;
  }
}
