package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a tracked value cast to a type, such as (int)$a, keyed by the cast and the value's name.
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

  /** The state name of a cast of a tracked value (its argument info's name), null for anything else. */
  public static @Nullable String computeCastName(@Nullable PsiElement element) {
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, false);
    return info instanceof PhpStateArgumentInfo.PhpTypeCastArgumentInfo ? info.getArgumentName() : null;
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
