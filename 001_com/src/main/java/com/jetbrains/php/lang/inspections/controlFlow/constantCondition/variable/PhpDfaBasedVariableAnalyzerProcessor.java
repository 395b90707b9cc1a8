/*
 * Tracks what conditions tell about PHP variables, limited to the anchor's name when an anchor is
 * set. createAnalyzer builds the inner condition analyzer, which takes only Variable elements and,
 * given a name, only those with that name. processCondition in the base class then keeps a result
 * only when sameVariableName accepts its name. Without an anchor both filters let every variable
 * through.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a variable, keyed by its name.
 */
public class PhpDfaBasedVariableAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpVariableDfaState> {
  public PhpDfaBasedVariableAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // When myAnchor is set it must be a Variable, because it is cast without a check. A null
    // anchor accepts every name.
    return myAnchor == null || PhpLangUtil.equalsVariableNames(name, ((Variable)myAnchor).getName());
  }

  @Override
  protected final @NotNull PhpConditionDFAnalyzer<PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    // A non-Variable or null anchor gives a null name, which makes the inner analyzer accept every
    // variable.
    return new PhpVariableDfaBaseStateConditionDFAnalyzer(myAnchor instanceof Variable variable ? variable.getName() : null, myGlobal,
                                                          stopOnNegations, myReverseBinaryExpression);
  }

  /** The condition analyzer for variables: every variable when no name is given, else those of the name. */
  public static final class PhpVariableDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    /**
     * Null means any variable name is accepted.
     */
    private final @Nullable CharSequence myVariableName;

    public PhpVariableDfaBaseStateConditionDFAnalyzer(@Nullable CharSequence variableName, boolean global, boolean stopOnNegations,
                                                      boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myVariableName = variableName;
    }

    @Override
    protected boolean tryUnwrapArrayAccessExistenceCheck() {
      // Returns true to turn on the base analyzer's unwrapping of array-access existence checks
      // for variables.
      return true;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      // Elements other than Variable are never processed, whatever their name.
      return elementToProcess instanceof Variable &&
             (myVariableName == null || PhpLangUtil.equalsVariableNames(((Variable)elementToProcess).getName(), myVariableName));
    }
  }
}
