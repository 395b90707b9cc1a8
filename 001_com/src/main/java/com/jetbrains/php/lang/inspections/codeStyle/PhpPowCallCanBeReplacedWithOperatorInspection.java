/*
 * Reports calls to the global pow function with exactly two arguments and rewrites them as the **
 * operator. The visitor only checks the callee and the argument count. The shared, stateless quick
 * fix repeats those checks and wraps each argument in parentheses where the operator's precedence
 * would otherwise regroup it. It then builds the new binary expression from text and swaps it in.
 * The inspection is limited to PHP 5.6 and later, where ** exists.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPowCallCanBeReplacedWithOperatorInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "pow")) return;

        // Any other argument count has no direct two-operand form, so it is not reported.
        if (reference.getParameters().length != 2) {
          return;
        }

        holder.registerProblem(reference,
                               PhpBundle.message("inspection.php.pow.call.can.be.replace.with.pow.operator"),
                               PhpReplacePowCallWithOperatorQuickFix.INSTANCE);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP560;
  }

  /**
   * Returns the argument either unchanged or wrapped in parentheses, depending on whether ** binds
   * tighter than the argument's own operators. Already parenthesized expressions, string literals
   * and null pass through unchanged.
   */
  private static @Nullable PsiElement parenthesizeIfNeeded(@Nullable PsiElement argument) {
    if (argument instanceof ParenthesizedExpression) {
      return argument;
    }

    if (argument instanceof StringLiteralExpression) {
      return argument;
    }

    // Bitwise NOT binds looser than **, so without parentheses ~$a as a base would become ~($a **
    // $b). Other unary operators are returned as they are, and unary minus on the base is handled
    // by the caller.
    if (argument instanceof UnaryExpression) {
      if (PhpPsiUtil.isOfType(((UnaryExpression)argument).getOperation(), PhpTokenTypes.opBIT_NOT)) {
        return PhpCodeEditUtil.parenthesize(argument);
      }
      return argument;
    }
    else if (argument instanceof TernaryExpression || argument instanceof BinaryExpression) {
      return PhpCodeEditUtil.parenthesize(argument);
    }
    return argument;
  }

  private static boolean isNegativeUnaryExp(@Nullable PsiElement argument) {
    return argument instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)argument).getOperation(), PhpTokenTypes.opMINUS);
  }

  static class PhpReplacePowCallWithOperatorQuickFix extends PsiUpdateModCommandQuickFix {
    static PhpReplacePowCallWithOperatorQuickFix INSTANCE = new PhpReplacePowCallWithOperatorQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("replace.with.pow.operator");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      FunctionReference functionReference = ObjectUtils.tryCast(element, FunctionReference.class);
      if (functionReference == null) {
        return;
      }
      // The element is re-checked here because the fix receives it untyped and only works with
      // exactly two arguments.
      if (functionReference.getParameters().length != 2) {
        return;
      }

      PsiElement firstArg = parenthesizeIfNeeded(functionReference.getParameter(0));
      // a negated base must stay grouped, since ** binds tighter than unary minus
      firstArg = isNegativeUnaryExp(firstArg) ? PhpCodeEditUtil.parenthesize(firstArg) : firstArg;
      PsiElement secondArg = parenthesizeIfNeeded(functionReference.getParameter(1));
      // getParameter is nullable, so a missing argument aborts the fix without changes.
      if (firstArg == null || secondArg == null) {
        return;
      }

      // The operator text is built from the possibly parenthesized argument texts and parsed back
      // into a PSI binary expression.
      BinaryExpression newExpression = PhpPsiElementFactory
        .createPhpPsiFromText(project, BinaryExpression.class, firstArg.getText() + " ** " + secondArg.getText());

      PhpCodeEditUtil.replace(functionReference, newExpression);
    }
  }
}
