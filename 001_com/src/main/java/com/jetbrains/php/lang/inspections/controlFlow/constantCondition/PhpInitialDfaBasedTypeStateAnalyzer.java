package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the state a condition puts one kind of checked value in (a variable, a field, an array element, a call's
 * result ...), with no element to anchor on: every value of its kind counts. The conditions are read as written, or
 * with the operands of a binary expression swapped.
 */
public abstract class PhpInitialDfaBasedTypeStateAnalyzer<S extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>>
  extends PhpDfaBasedAnalyzerProcessor<PhpDfaBasedTypeState, S> {
  protected boolean myGlobal = true;
  protected final boolean myReverseBinaryExpression;

  protected PhpInitialDfaBasedTypeStateAnalyzer(boolean reverseBinaryExpression) {
    super(null, null);
    myReverseBinaryExpression = reverseBinaryExpression;
  }

  /** Makes the analysis local: nothing that needs other files is consulted. */
  public void setNonGlobal() {
    myGlobal = false;
  }

  @Override
  public @NotNull PhpConditionDFAnalyzer<S> createAnalyzer() {
    return createAnalyzer(false);
  }

  protected abstract @NotNull PhpConditionDFAnalyzer<S> createAnalyzer(boolean stopOnNegations);

  @Override
  protected @NotNull PhpDfaBasedTypeState getUnknown() {
    return PhpDfaBasedTypeState.UNKNOWN;
  }

  @Override
  public boolean isUnknown(@NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    return state.getState().is(getUnknown());
  }

  @Override
  protected PhpDfaBasedTypeState createAmbiguousState(PhpDfaBasedTypeState left, PhpDfaBasedTypeState right) {
    return new PhpAmbiguousCompositeTypeState(left, right);
  }

  @Override
  protected @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> getEmpty() {
    return PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState.EMPTY;
  }
}
