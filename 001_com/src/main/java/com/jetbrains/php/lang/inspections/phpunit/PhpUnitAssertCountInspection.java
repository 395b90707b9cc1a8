/*
 * Finds equality assertions whose second argument is a call to PHP's count function and reports
 * that assertCount (or assertNotCount) fits better, or assertSameSize (or assertNotSameSize) when
 * both arguments are count calls. The visitor narrows method references to equality asserts that
 * pass the isInsideTestClass and isImplementedInPhpUnitAssertClass checks and have two or three
 * arguments, then hands them to declareProblemType, which anchors the problem on the method name
 * token. A quick fix is attached only when the count calls involved use normal mode, checked
 * through isNormalModeCountFunction and isNormalModeParameter; otherwise the problem is reported
 * with no fix.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitAssertSameSizeQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceCountFunctionParameterQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitAssertCountInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        AssertType assertType = AssertType.getAssertType(reference);
        if (assertType == null || !AssertType.EQUALS_TYPES.contains(assertType) || !PhpUnitAssertUtil.isInsideTestClass(reference) ||
            !PhpUnitAssertUtil.isImplementedInPhpUnitAssertClass(reference)) {
          return;
        }

        PsiElement[] parametersArray = reference.getParameters();
        // Calls with fewer than two or more than three arguments are left alone.
        if (parametersArray.length == 2 || parametersArray.length == 3) {
          // A reference without a name identifier is skipped, since there is nothing to anchor the
          // problem on.
          PsiElement methodIdentifier = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.IDENTIFIER);
          if (methodIdentifier != null) {
            declareProblemType(holder, methodIdentifier, reference, assertType);
          }
        }
      }
    };
  }

  private static void declareProblemType(@NotNull ProblemsHolder holder,
                                         @NotNull PsiElement methodIdentifier,
                                         MethodReference reference,
                                         @NotNull AssertType assertType) {
    PsiElement firstParameter = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 0);
    PsiElement secondParameter = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 1);

    // Either mapped argument may be absent, in which case nothing is reported.
    if (firstParameter == null || secondParameter == null) {
      return;
    }

    // The raw argument count, two or three here, is passed on to the quick fixes.
    int parametersNumber = reference.getParameters().length;

    // Only the second argument decides whether to report; a count call in first position alone is
    // not flagged.
    if (!isCountFunction(secondParameter)) {
      return;
    }

    // Stays null when a count call is not in normal mode; the problem is still registered, as
    // notNullElements then yields no fixes.
    PhpUnitReplaceAssertMethodReferenceQuickFix replaceMethodQuickFix = null;

    // For example assertNotEquals(count($a), count($b)) gives assertNotSameSize, and
    // assertEquals(3, count($a)) gives assertCount.
    String methodNamePrefix = "assert" + (assertType == AssertType.ASSERT_NOT_EQUALS ? "Not" : "");
    String methodNameSuffix;

    if (isCountFunction(firstParameter)) {
      methodNameSuffix = "SameSize";
      // The casts hold because isCountFunction returns true only for FunctionReference instances;
      // both count calls must be in normal mode for the same-size fix to be offered.
      if (isNormalModeCountFunction((FunctionReference)firstParameter) && isNormalModeCountFunction((FunctionReference)secondParameter)) {
        replaceMethodQuickFix = new PhpUnitAssertSameSizeQuickFix(methodNamePrefix, parametersNumber);
      }
    }
    else {
      methodNameSuffix = "Count";
      if (isNormalModeCountFunction((FunctionReference)secondParameter)) {
        replaceMethodQuickFix = new PhpUnitReplaceCountFunctionParameterQuickFix(methodNamePrefix + methodNameSuffix, parametersNumber);
      }
    }

    String description = PhpBundle.message("inspection.phpunit.asserts.assert.with.count.function", methodNamePrefix + methodNameSuffix, assertType);

    holder.registerProblem(methodIdentifier, description, LocalQuickFix.notNullElements(replaceMethodQuickFix));
  }

  private static boolean isCountFunction(final @NotNull PsiElement functionParameter) {
    if (functionParameter instanceof FunctionReference) {
      final Function resolvedFunction = ObjectUtils.tryCast(((FunctionReference)functionParameter).resolve(), Function.class);
      if (resolvedFunction == null) return false;
      // PHP function names are case-insensitive, so \COUNT also matches; a reference that does not
      // resolve to a Function is not treated as count.
      return StringUtil.equalsIgnoreCase(resolvedFunction.getFQN(), "\\count");
    }

    return false;
  }

  private static boolean isNormalModeCountFunction(@NotNull FunctionReference countFunction) {
    PsiElement[] countFunctionParameters = countFunction.getParameters();

    // A second count argument other than normal mode, such as COUNT_RECURSIVE, changes the result,
    // so no fix is offered; three or more arguments also fail this check.
    return countFunctionParameters.length == 1 ||
           (countFunctionParameters.length == 2 && isNormalModeParameter(countFunctionParameters[1]));
  }

  private static boolean isNormalModeParameter(@NotNull PsiElement parameter) {
    if (parameter instanceof ConstantReference) {
      final PhpDefine resolvedConstant = ObjectUtils.tryCast(((ConstantReference)parameter).resolve(), PhpDefine.class);
      if (resolvedConstant == null) return false;
      // The constant must resolve to a define with exactly this fully qualified name.
      return StringUtil.equals(resolvedConstant.getFQN(), "\\COUNT_NORMAL");
    }
    else if (parameter instanceof PhpExpression && PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
      // The literal text must be exactly 0, so 00 or 0x0 is not taken as normal mode.
      return StringUtil.equals(PhpPsiUtil.getLiteralText(parameter), "0");
    }

    return false;
  }
}
