/*
 * Reports true or false literals used as the operand of a unary operator or of a logical binary
 * operator, as in `$a && true`, as expressions that can be simplified. The highlighted expression
 * and the fix both come from helpers of PhpInstanceofIsAlwaysTrueInspection, which pick the
 * topmost expression to report. This visitor only decides which literals qualify. Other constants,
 * such as null, are ignored.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpBooleanCanBeSimplifiedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        if (!PhpLangUtil.isFalse(reference) && !PhpLangUtil.isTrue(reference)) return;

        // Enclosing parentheses are skipped first, so the literal in `!(true)` is still matched
        // with `!` as its parent.
        PsiElement parent = PhpTernaryExpressionCanBeReplacedWithConditionInspection.skipParentParenthesis(reference).getParent();
        if (parent instanceof UnaryExpression || parent instanceof BinaryExpression && PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)parent).getOperationType())) {
          Pair<PhpExpressionAlwaysConstantEvaluator.ConstantValue, PsiElement> pair =
            PhpInstanceofIsAlwaysTrueInspection.computeTopmostExpressionWithConstantValue(PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE, reference, null);
          holder.registerProblem(pair.second,
                                 PhpBundle.message("inspection.php.boolean.expression.can.be.simplified"),
                                 PhpInstanceofIsAlwaysTrueInspection.getFixInternal(pair.first, pair.second));
        }
      }
    };
  }

}
