/*
 * Flags steps by literal one that can become prefix expressions, in two forms. The first is
 * operator assignments `$i += 1` and `$i -= 1`. The second is plain assignments `$i = $i + 1`, `$i
 * = 1 + $i` and `$i = $i - 1`. Both conditions are built in the static initializer and share
 * isLiteralIntOne. Each visitor method registers a problem with a quick fix, and the fix's
 * replacement text appears in the message.
 */
package com.jetbrains.php.lang.inspections.assignment;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.assignment.PhpReplaceAssignmentWithPrefixExpressionQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.assignment.PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpAssignmentReplaceableWithPrefixExpressionInspection extends PhpInspection {
  private static final Condition<SelfAssignmentExpression> REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION;

  private static final Condition<AssignmentExpression> REPLACEABLE_ASSIGNMENT_CONDITION;

  static {
    final TokenSet replaceableOperatorTypes = TokenSet.create(PhpTokenTypes.opPLUS_ASGN, PhpTokenTypes.opMINUS_ASGN);

    // An operator assignment qualifies only with `+=` or `-=` and a right side that is a literal
    // integer one.
    REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION = assignment -> {
      IElementType operatorType = assignment.getOperationType();
      if (!replaceableOperatorTypes.contains(operatorType)) {
        return false;
      }

      PhpPsiElement value = assignment.getValue();
      return isLiteralIntOne(value);
    };

    final TokenSet replaceableOperatorTypes2 = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opMINUS);
    // Only plus is commutative here, so `$i = 1 + $i` qualifies but `$i = 1 - $i` does not.
    final TokenSet commutativeOperatorTypes = TokenSet.create(PhpTokenTypes.opPLUS);
    // The last argument restricts the operand other than the assigned variable to a literal
    // integer one.
    REPLACEABLE_ASSIGNMENT_CONDITION =
      new PhpReplaceableAssignmentCondition(replaceableOperatorTypes2, commutativeOperatorTypes, PhpAssignmentReplaceableWithPrefixExpressionInspection::isLiteralIntOne);
  }

  private static boolean isLiteralIntOne(PsiElement element) {
    if (element instanceof PhpExpression) {
      PhpExpression expression = (PhpExpression)element;
      // Both the int type and the exact text "1" are required. For example, `0x1` is an int but
      // its text differs, and `1.0` is not an int, so neither qualifies.
      return expression.getType().equals(PhpType.INT) && "1".equals(expression.getText());
    }

    return false;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression assignment) {
        if (!REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION.value(assignment)) {
          return;
        }

        PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix fix =
          new PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix(assignment);
        String replacementExpression = fix.getReplacementExpressionString();
        String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);
        // This uses the default highlight type, unlike plain assignments below, which take theirs
        // from PhpReplaceableAssignmentCondition.
        holder.registerProblem(assignment, message, fix);
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignment) {
        if (REPLACEABLE_ASSIGNMENT_CONDITION.value(assignment)) {
          PhpReplaceAssignmentWithPrefixExpressionQuickFix fix = new PhpReplaceAssignmentWithPrefixExpressionQuickFix(assignment);
          String replacementExpression = fix.getReplacementExpressionString();
          String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);
          holder.registerProblem(assignment, message, PhpReplaceableAssignmentCondition.getHighlightType(assignment), fix);
        }
      }
    };
  }
}
