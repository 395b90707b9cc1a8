/*
 * Flags parenthesized PHP expressions whose parentheses change nothing, and offers a fix that
 * replaces each one with the expression inside it. The visitor passes every parenthesized
 * expression to isParensUnnecessary, which settles the common cases itself and hands the rest to
 * PhpParenthesesPrecedenceAnalyzer. A single fix instance is shared by all reported problems.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryParenthesesInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull @SuppressWarnings("NullableProblems") final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParenthesizedExpression(final ParenthesizedExpression expression) {
        if (isParensUnnecessary(expression)) {
          holder.registerProblem(expression, PhpBundle.message("inspection.message.parentheses.are.unnecessary"), FIX);
        }
      }
    };
  }

  /**
   * Parentheses are redundant when nested directly in other parentheses, as the inner pair of
   * (($a)) shows, or when their parent is not an expression at all, since no operator around them
   * can regroup. Otherwise the decision depends on precedence, except for the class-reference case
   * below.
   */
  public static boolean isParensUnnecessary(final @NotNull ParenthesizedExpression expression) {
    final PsiElement parent = expression.getParent();
    if (parent instanceof ParenthesizedExpression) {
      return true;
    }
    if (parent instanceof PhpExpression) {
      // When the parentheses form the object or class part of a member access, as in ($obj)->foo
      // or (foo())->bar, a wrapped variable, member access, array access or call binds the same
      // way without them.
      if (parent instanceof MemberReference memberReference && memberReference.getClassReference() == expression) {
        final PhpPsiElement unparenthesizedExpressionMultiresolve = expression.extract();
        if (unparenthesizedExpressionMultiresolve instanceof Variable
            || unparenthesizedExpressionMultiresolve instanceof MemberReference
            || unparenthesizedExpressionMultiresolve instanceof ArrayAccessExpression
            || unparenthesizedExpressionMultiresolve instanceof FunctionReference) {
          return true;
        }
      }
      return PhpParenthesesPrecedenceAnalyzer.precedenceMatchesParenthesesGrouping(parent, expression);
    }
    return true;
  }

  /**
   * The fix keeps no state, so one instance is reused for every problem.
   */
  private static final LocalQuickFix FIX = new PhpUnparenthesizeQuickFix();

  private static class PhpUnparenthesizeQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull
    @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      return PhpBundle.message("remove.unnecessary.parentheses");
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement descriptor,
                            @NotNull ModPsiUpdater updater) {
      final ParenthesizedExpression parenthesis = ObjectUtils.tryCast(descriptor, ParenthesizedExpression.class);
      if (parenthesis != null) {
        final PhpPsiElement unparenthesizedExpressionMultiresolve = parenthesis.extract();
        // When extract yields nothing, the element is left as it is.
        if (unparenthesizedExpressionMultiresolve != null) {
          parenthesis.replace(unparenthesizedExpressionMultiresolve);
        }
      }
    }
  }
}
