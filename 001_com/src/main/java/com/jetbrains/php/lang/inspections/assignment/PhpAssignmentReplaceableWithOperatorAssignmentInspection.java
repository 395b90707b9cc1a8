/*
 * Flags assignments such as `$a = $a + $b` that can be written as operator assignments such as `$a
 * += $b`. For each assignment whose value is a binary expression, it first tries a direct match
 * through a PhpReplaceableAssignmentCondition. Failing that, it looks inside the value for a
 * replaceable operator of lowest precedence and offers the complex quick fix instead. The operator
 * set depends on the project's language level: `??` is included only where `??=` is supported.
 * Both paths report through one helper that shows the fix's replacement text.
 */
package com.jetbrains.php.lang.inspections.assignment;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.assignment.PhpPhpReplaceComplexAssignmentWithOperatorAssignmentQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.assignment.PhpReplaceAssignmentWithOperatorAssignmentQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpAssignmentReplaceableWithOperatorAssignmentInspection extends PhpInspection {
  /**
   * These operators have an operator-assignment form at every level: math, bitwise and
   * concatenation.
   */
  private static final TokenSet alwaysReplaceableOperatorTypes =
    TokenSet.orSet(PhpTokenTypes.tsMATH_OPS, PhpTokenTypes.tsBIT_BINARY_OPS, TokenSet.create(PhpTokenTypes.opCONCAT));

  /**
   * Adds `??` for projects whose language level supports `??=`.
   */
  private static final TokenSet replaceableOperatorTypes74 =
    TokenSet.orSet(alwaysReplaceableOperatorTypes, TokenSet.create(PhpTokenTypes.opCOALESCE));

  /**
   * These operators commute, since `$b + $a` equals `$a + $b`. Minus and concatenation are absent
   * because `$b - $a` differs from `$a - $b`.
   */
  private static final TokenSet commutativeOperatorTypes =
    TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opMUL, PhpTokenTypes.opBIT_AND, PhpTokenTypes.opBIT_OR,
                    PhpTokenTypes.opBIT_XOR);

  private static final Condition<AssignmentExpression> alwaysReplaceableAssignmentCondition =
    new PhpReplaceableAssignmentCondition(alwaysReplaceableOperatorTypes, commutativeOperatorTypes);

  private static final Condition<AssignmentExpression> replaceableAssignmentCondition74 =
    new PhpReplaceableAssignmentCondition(replaceableOperatorTypes74, commutativeOperatorTypes);

  /**
   * Picks the condition that matches the project language level, so `$a = $a ?? $b` is reported
   * only where `??=` exists.
   */
  private static boolean isReplaceableAssignment(AssignmentExpression expression) {
    Project project = expression.getProject();
    if (PhpLanguageFeature.COALESCE_ASSIGN.isSupported(project)) {
      return replaceableAssignmentCondition74.value(expression);
    }
    return alwaysReplaceableAssignmentCondition.value(expression);
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignment) {
        // Only an assignment whose right side is a binary expression can fold into an operator
        // assignment.
        BinaryExpression expression = ObjectUtils.tryCast(assignment.getValue(), BinaryExpression.class);
        if (expression == null) {
          return;
        }

        if (isReplaceableAssignment(assignment)) {
          final String operator = PhpReplaceAssignmentWithOperatorAssignmentQuickFix.getOperatorText(expression);
          final String name = PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.name", operator);
          registerProblem(new PhpReplaceAssignmentWithOperatorAssignmentQuickFix(name), assignment);
        }
        else {
          // When the value does not match directly, this path searches inside it for a replaceable
          // operator with the lowest precedence, using the same level-dependent set. A null result
          // means nothing can be rewritten.
          final TokenSet replaceableOperatorTypes = PhpLanguageFeature.COALESCE_ASSIGN.isSupported(assignment.getProject())
                                                    ? replaceableOperatorTypes74
                                                    : alwaysReplaceableOperatorTypes;
          final PsiElement operator = PhpPhpReplaceComplexAssignmentWithOperatorAssignmentQuickFix
            .getReplaceableOperatorWithMinorPrecedence(assignment, replaceableOperatorTypes);
          if (operator != null) {
            final String name =
              PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.name",
                                PhpPhpReplaceComplexAssignmentWithOperatorAssignmentQuickFix.getOperatorText(operator));
            registerProblem(new PhpPhpReplaceComplexAssignmentWithOperatorAssignmentQuickFix(name, operator), assignment);
          }
        }
      }

      // The message shows the rewritten assignment produced by the fix, and the highlight type
      // comes from the condition for this assignment.
      private void registerProblem(PhpReplaceAssignmentWithOperatorAssignmentQuickFix fix, AssignmentExpression assignment) {
        String message = PhpBundle.message("inspection.assignment.replaceable.with", fix.getReplacementExpressionString(assignment));
        holder.registerProblem(assignment, message, PhpReplaceableAssignmentCondition.getHighlightType(assignment), fix);
      }
    };
  }
}
