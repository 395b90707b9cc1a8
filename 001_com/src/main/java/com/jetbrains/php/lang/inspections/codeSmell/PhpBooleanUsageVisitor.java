/*
 * Finds expressions that are evaluated as booleans: the conditions of if, elseif, ternary,
 * do-while and while, the operands of logical binary operators, and the operands of `!` and
 * `(bool)`. Each of these goes through check, which strips parentheses and ignores null before
 * handing the expression to the subclass's doCheck. isInBooleanUsageContext uses an anonymous
 * subclass to test whether one given element is among the expressions passed on from its parent.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBooleanUsageVisitor extends PhpElementVisitor {

  public void visitPhpIf(If x) {
    check(x.getCondition());
  }

  public void visitPhpElseIf(ElseIf x) {
    check(x.getCondition());
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression x) {
    check(x.getCondition());
  }

  public void visitPhpDoWhile(DoWhile x) {
    check(x.getCondition());
  }

  public void visitPhpWhile(While x) {
    check(x.getCondition());
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expr) {
    // Only logical operators count; the operands of `$a + $b` or `$a === $b` are not boolean
    // usages.
    if (PhpTokenTypes.tsLOGICAL_OPS.contains(expr.getOperationType())) {
      check(expr.getLeftOperand());
      check(expr.getRightOperand());
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    PsiElement operation = expr.getOperation();
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT) || PhpPsiUtil.isOfType(operation, PhpTokenTypes.opBOOLEAN_CAST)) {
      check(expr.getValue());
    }
  }

  private void check(@Nullable PsiElement e) {
    // Recursion removes nested parentheses, so `((($x)))` reaches doCheck as `$x`.
    if (e instanceof ParenthesizedExpression) {
      check(((ParenthesizedExpression)e).getArgument());
    }
    else if (e == null) {
      return;
    }
    else doCheck(e);
  }

  protected abstract void doCheck(@NotNull PsiElement e);

  public static boolean isInBooleanUsageContext(final @Nullable PsiElement element) {
    if (element == null) return false;

    final Ref<Boolean> res = new Ref<>(false);
    final PhpBooleanUsageVisitor visitor = new PhpBooleanUsageVisitor() {
      @Override
      protected void doCheck(@NotNull PsiElement e) {
        if (e == element) {
          res.set(true);
        }
      }
    };

    // The code climbs past parentheses so that the visit runs on the owning construct. For
    // example, with `if (($x))` it visits the If, whose condition check strips the parentheses and
    // reaches `$x`.
    PsiElement parent = element.getParent();
    while (parent instanceof ParenthesizedExpression) {
      parent = parent.getParent();
    }

    // Only this one ancestor is visited. In `if ($x + 1)`, doCheck receives the whole `$x + 1`,
    // not `$x`, so the result for `$x` is false.
    parent.accept(visitor);

    return res.get();
  }
}
