/*
 * Flags array_filter calls whose callback can be turned into a loop and attaches the shared
 * array_filter-to-loop fix to the call's first child. A callback qualifies if it is a variable or
 * a string literal, or if it contains a closure that passes hasNoUseByReferences and has exactly
 * one return statement. canBeCalledAsLambda is also used by the array_map inspection.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertArrayFilterToLoopQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayFilterCanBeConvertedToLoopInspection extends PhpInspection {

  /**
   * True for a callback given as a variable or as a string literal naming a function; the loop can
   * call either form directly.
   */
  public static boolean canBeCalledAsLambda(PsiElement element) {
    return element instanceof Variable || element instanceof StringLiteralExpression;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunctionCall(FunctionReference arrayFilterCall) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayFilterCall, "array_filter")) {
          return;
        }
        // The callback is the second argument (index 1); a call with only the array argument has
        // nothing to convert.
        PsiElement argument = arrayFilterCall.getParameter(1);
        if (argument == null) {
          return;
        }
        // Looks among the argument's children for a function, which is where an inline closure
        // passed as the callback is found.
        Function closure = (Function)PhpPsiUtil.getChildByCondition(argument, Function.INSTANCEOF);
        // && binds tighter than ||, so the closure checks apply only when the callback is neither
        // a variable nor a string. Exactly one return is required; a closure with no return or
        // with several returns is not flagged.
        if (canBeCalledAsLambda(argument) ||
            closure != null &&
            PhpArrayMapCanBeConvertedToLoopInspection.hasNoUseByReferences(closure) &&
            PsiTreeUtil.findChildrenOfType(closure, PhpReturn.class).size() == 1) {
          holder
            .registerProblem(arrayFilterCall.getFirstChild(), PhpBundle.message("inspection.arrayfilter.can.be.converted.to.loop"),
                             PhpConvertArrayFilterToLoopQuickFix.INSTANCE);
        }
      }
    };
  }
}
