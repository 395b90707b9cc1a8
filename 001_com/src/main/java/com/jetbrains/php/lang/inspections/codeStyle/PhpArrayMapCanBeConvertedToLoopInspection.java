/*
 * Flags array_map calls that map a single array with a simple callback and attaches a fix that
 * rewrites them as a loop. The visitor accepts only the global array_map and leaves the shape
 * checks to isClosureArrayMapFromOneArray. hasNoUseByReferences is shared with the array_filter
 * inspection.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertArrayMapToLoopQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayMapCanBeConvertedToLoopInspection extends PhpInspection {

  /**
   * Built once per class, so every reported problem shares the same fix instance.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{new PhpConvertArrayMapToLoopQuickFix()};

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference arrayMapCall) {
        // Unlike the array_fill and array_filter checks, this one highlights the whole call.
        if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayMapCall, "array_map") && isClosureArrayMapFromOneArray(arrayMapCall)) {
          holder.registerProblem(arrayMapCall, PhpBundle.message("inspection.arraymap.can.be.converted.to.loop"), FIXES);
        }
      }
    };
  }

  /**
   * Requires exactly two arguments, so array_map over several arrays is rejected. The callback
   * passes if it is a variable or string literal, or a closure with one parameter whose argument
   * type equals PhpType.CLOSURE, that passes hasNoUseByReferences and has exactly one return. For
   * example, array_map(function ($v) { return $v * 2; }, $a) passes, while array_map(null, $a)
   * does not, because null is neither a variable, a string nor a closure.
   */
  private static boolean isClosureArrayMapFromOneArray(@NotNull FunctionReference arrayMapCall) {
    PsiElement[] arguments = arrayMapCall.getParameters();
    if (arguments.length != 2) {
      return false;
    }
    Function closure = (Function)PhpPsiUtil.getChildByCondition(arguments[0], Function.INSTANCEOF);
    return PhpArrayFilterCanBeConvertedToLoopInspection.canBeCalledAsLambda(arguments[0])
           ||
           closure != null &&
           closure.getParameters().length == 1 &&
           arguments[0] instanceof PhpTypedElement &&
           ((PhpTypedElement)arguments[0]).getType().equals(PhpType.CLOSURE) &&
           hasNoUseByReferences(closure) &&
           PsiTreeUtil.findChildrenOfType(closure, PhpReturn.class).size() == 1;
  }

  /**
   * True when the closure's use list has no variable child that PhpWorkaroundUtil.isReadReference
   * accepts. Both the array_map and array_filter inspections require this before offering a loop
   * conversion.
   */
  public static boolean hasNoUseByReferences(@NotNull Function closure) {
    return PhpPsiUtil.getChildByCondition(PsiTreeUtil.getChildOfType(closure, PhpUseList.class),
                                          Conditions.and(Variable.INSTANCEOF, PhpWorkaroundUtil::isReadReference)) == null;
  }

}
