package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a variable cast to a type, such as (int)$a, keyed by the cast and the variable's name.
 */
public class PhpDfaBasedTypeCastAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpVariableDfaState> {
  public PhpDfaBasedTypeCastAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    return myAnchor == null || name.equals(computeCastName(myAnchor));
  }

  @Override
  protected final @NotNull PhpConditionDFAnalyzer<PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    return new PhpTypeCastDfaBaseStateConditionDFAnalyzer(computeCastName(myAnchor), myGlobal, stopOnNegations, myReverseBinaryExpression);
  }

  /** "(int)$a" for a cast of a variable (spaces dropped), null for anything else. */
  public static @Nullable String computeCastName(@Nullable PsiElement element) {
    if (!(element instanceof UnaryExpression cast) || cast.getOperation() == null ||
        !PhpTokenTypes.tsCAST_OPS.contains(cast.getOperationType()) || !(cast.getValue() instanceof Variable variable)) {
      return null;
    }
    return cast.getOperation().getText().replace(" ", "") + "$" + variable.getName();
  }

  public static final class PhpTypeCastDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final @Nullable String myCastName;

    public PhpTypeCastDfaBaseStateConditionDFAnalyzer(@Nullable String castName, boolean global, boolean stopOnNegations,
                                                      boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myCastName = castName;
    }

    @Override
    public @NotNull PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      String name = computeCastName(element);
      return name != null ? new PhpVariableDfaState(name, state) : createUnknownState();
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      String name = computeCastName(elementToProcess);
      return name != null && (myCastName == null || myCastName.equals(name));
    }
  }
}
