/*
 * Reports each use of PHP's @ error-silencing operator. The visitor checks the operator token of
 * every unary expression and highlights just that token.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUsageOfSilenceOperatorInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final PsiElement operation = expr.getOperation();

        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opSILENCE)) {
          // Only the operator token is highlighted, not the whole silenced expression.
          holder.registerProblem(operation, getProblem());
        }
      }
    };
  }

  /**
   * The message is public and static so other code can produce the same text.
   */
  public static @InspectionMessage String getProblem() {
    return PhpBundle.message("inspection.usage.of.silence.operator.problem");
  }
}
