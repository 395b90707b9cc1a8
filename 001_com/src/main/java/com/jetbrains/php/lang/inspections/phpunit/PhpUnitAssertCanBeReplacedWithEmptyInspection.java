/*
 * Flags assertTrue and assertFalse calls whose condition is an emptiness test and offers
 * assertEmpty or assertNotEmpty on the tested expression. An emptiness test is empty($x), its
 * negations, or a comparison of a single-argument count($x) with an integer constant.
 * isSupportedAssertType admits only ASSERT_TRUE and ASSERT_FALSE. declareProblemType finds the
 * condition through PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex, and
 * findEmptinessCheck folds each `!` into a polarity flag before classifying the comparison. The
 * quick fix holds a smart pointer to the tested expression and puts it in the first argument's
 * place.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.dfa.PhpArrayEmptinessConditionDfaAnalyzer;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertCanBeReplacedWithEmptyInspection extends PhpUnitAssertInspectionBase {
  private static final String ASSERT_EMPTY = "assertEmpty";
  private static final String ASSERT_NOT_EMPTY = "assertNotEmpty";

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return assertType == AssertType.ASSERT_TRUE || assertType == AssertType.ASSERT_FALSE;
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return Arrays.asList(ASSERT_EMPTY, ASSERT_NOT_EMPTY);
  }

  @Override
  protected void declareProblemType(@NotNull MethodReference methodReference, @NotNull ProblemsHolder holder, @NotNull AssertType assertType) {
    PsiElement parameter = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 0);
    // base is true for assertTrue, so the returned flag tells whether the asserted outcome means
    // "empty". For example, assertFalse(!empty($a)) starts with base false, the `!` flips it to
    // true, and the result is (true, $a), giving assertEmpty.
    final Pair<Boolean, PsiElement> emptinessCheck = findEmptinessCheck(parameter, assertType == AssertType.ASSERT_TRUE);
    if (emptinessCheck == null) return;
    String methodName = emptinessCheck.first ? ASSERT_EMPTY : ASSERT_NOT_EMPTY;
    registerProblem(holder, methodReference,
                    PhpBundle.message("inspection.message.can.be.replaced.with.fail", methodName),
                    new PhpUnitReplaceWithAssertEmptyQuickFix(methodName, emptinessCheck.second));
  }

  /**
   * Checks if provided {@code parameter} expression defines whether an object is empty or not and returns
   * such statement simplified to a single element. If {@code parameter} is false when the object is empty (e.g. !empty(...)), the
   * {@code base} parameter allows to flip that.
   * @return a pair of boolean indicating if the asserted check means the object is <b>empty</b>, and {@link PsiElement} containing the
   * object the emptiness check is being made for, or {@code null} if the provided {@code parameter} is not an emptiness check
   */
  private static @Nullable Pair<Boolean, PsiElement> findEmptinessCheck(final PsiElement parameter, boolean base) {
    if (parameter instanceof PhpEmpty) {
      final PhpExpression[] variables = ((PhpEmpty)parameter).getVariables();
      // Only empty() with exactly one variable is reduced to that variable.
      if (variables.length == 1) {
        return Pair.create(base, variables[0]);
      }
    }
    if (parameter instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)parameter).getOperation(), PhpTokenTypes.opNOT)) {
      // Each `!` toggles base, so `!!empty($a)` under assertTrue still yields (true, $a).
      return findEmptinessCheck(((UnaryExpression)parameter).getValue(), !base);
    }
    if (parameter instanceof BinaryExpression) {
      IElementType type = ((BinaryExpression)parameter).getOperationType();
      // When base is false the operator is inverted, so the comparison can then be classified as
      // if it were asserted true.
      if (!base) {
        type = PhpArrayEmptinessConditionDfaAnalyzer.invert(type);
      }
      PsiElement left = ((BinaryExpression)parameter).getLeftOperand();
      PsiElement right = ((BinaryExpression)parameter).getRightOperand();
      Pair<Boolean, PsiElement> emptinessCheckFromCountCall = findEmptinessCheckFromCountCall(left, right, type);
      if (emptinessCheckFromCountCall != null) {
        return emptinessCheckFromCountCall;
      }
      // The second attempt covers the constant-on-the-left form such as `0 < count($a)`. The
      // operands are swapped, and the operator is adjusted by invertNonSymmetricOperands to match
      // the new order.
      return findEmptinessCheckFromCountCall(right, left, PhpPreviousDfaBaseStateConditionDFAnalyzer.invertNonSymmetricOperands(type));
    }
    return null;
  }

  private static @Nullable Pair<Boolean, PsiElement> findEmptinessCheckFromCountCall(PsiElement left, PsiElement right, IElementType tokenType) {
    // The right operand must yield an Integer from getValue. Any other operand gives null, and
    // then the swapped attempt runs.
    Integer value = PhpDfaDelegateBasedTypeState.getValue(right);
    if (value == null) return null;
    // count must be the global function with exactly one argument, so `count($a, COUNT_RECURSIVE)`
    // is not reduced.
    if (left instanceof FunctionReference && PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)left, "count")) {
      final PsiElement[] arguments = ((FunctionReference)left).getParameters();
      if (arguments.length == 1) {
        // Non-empty cases: count != 0, count > v with v <= 0, count >= 1.
        if (((tokenType == PhpTokenTypes.opNOT_IDENTICAL || tokenType == PhpTokenTypes.opNOT_EQUAL) && value == 0) ||
            (tokenType == PhpTokenTypes.opGREATER && value <= 0) ||
            (tokenType == PhpTokenTypes.opGREATER_OR_EQUAL && value == 1)) {
          return Pair.create(false, arguments[0]);
        }
        // Empty cases: count == 0 or === 0, count < v with v <= 1, and count <= v with v <= 0. For
        // example, `count($a) < 1` gives (true, $a).
        if (((tokenType == PhpTokenTypes.opIDENTICAL || tokenType == PhpTokenTypes.opEQUAL) && value == 0) ||
            (tokenType == PhpTokenTypes.opLESS && value <= 1) ||
            (tokenType == PhpTokenTypes.opLESS_OR_EQUAL && value <= 0)) {
          return Pair.create(true, arguments[0]);
        }
      }
    }
    return null;
  }

  private static class PhpUnitReplaceWithAssertEmptyQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
    /**
     * Smart pointer to the tested expression so it can be located again when the fix is applied.
     * getElement returns null if that element no longer exists.
     */
    protected final SmartPsiElementPointer<PsiElement> myElementToCheckEmptiness;

    private PhpUnitReplaceWithAssertEmptyQuickFix(final String name, final PsiElement elementToCheckEmptiness) {
      super(name, 0);
      myElementToCheckEmptiness = SmartPointerManager.getInstance(elementToCheckEmptiness.getProject()).createSmartPsiElementPointer(elementToCheckEmptiness);
    }

    @Override
    protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
      // Only the first argument is replaced, and any others such as a message are kept. For
      // example, assertTrue(count($a) === 0, 'msg') gets the arguments ($a, 'msg').
      final PsiElement[] parametersCopy = ArrayUtil.copyOf(parameters);
      parametersCopy[0] = myElementToCheckEmptiness.getElement();
      return parametersCopy;
    }
  }
}
