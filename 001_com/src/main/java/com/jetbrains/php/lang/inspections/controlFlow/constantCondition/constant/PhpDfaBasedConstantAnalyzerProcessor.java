package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.constant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a named constant or class constant (not true, false or null), keyed by its signature.
 */
public class PhpDfaBasedConstantAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpVariableDfaState> {
  public PhpDfaBasedConstantAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    return myAnchor == null || name.equals(computeConstantName(myAnchor));
  }

  @Override
  protected final @NotNull PhpConditionDFAnalyzer<PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    return new PhpConstantDfaBaseStateConditionDFAnalyzer(computeConstantName(myAnchor), myGlobal, stopOnNegations, myReverseBinaryExpression);
  }

  /**
   * The state name of a named constant or class constant (its argument info's name), or null for anything else (true,
   * false and null included).
   */
  public static @Nullable String computeConstantName(@Nullable PsiElement element) {
    if (PhpLangUtil.isTrue(element) || PhpLangUtil.isFalse(element) || PhpLangUtil.isNull(element)) return null;
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, false);
    return info instanceof PhpStateArgumentInfo.PhpConstantReferenceArgumentInfo ? info.getArgumentName() : null;
  }

  public static final class PhpConstantDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final @Nullable String myConstantName;

    public PhpConstantDfaBaseStateConditionDFAnalyzer(@Nullable String constantName, boolean global, boolean stopOnNegations,
                                                      boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myConstantName = constantName;
    }

    @Override
    public @NotNull PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      String name = computeConstantName(element);
      return name != null ? new PhpVariableDfaState(name, state) : createUnknownState();
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      String name = computeConstantName(elementToProcess);
      return name != null && (myConstantName == null || myConstantName.equals(name));
    }
  }
}
