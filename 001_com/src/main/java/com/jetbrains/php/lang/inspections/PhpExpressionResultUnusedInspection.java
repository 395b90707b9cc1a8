/*
 * Flags PHP expressions whose value is computed and then discarded, as well as created Throwable
 * objects that are dropped without being thrown. The visitor forwards expressions (except
 * assignments, goto, and direct children of a use statement) to analyzeExpression. That method
 * combines result-usage, side-effect and type checks, then registers either an unused-expression
 * problem or an unthrown-throwable problem. The delete and add-throw fixes are offered only when
 * the expression forms a whole statement, and the replace fix is offered when the parent is a
 * binary expression with a left operand.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.annotator.PhpReplaceWithElementQuickFix;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowBeforeExceptionQuickFix;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpExpressionResultUnusedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        if (element instanceof PhpExpression) {
          // Assignments and goto are never reported, in any position.
          if (element instanceof AssignmentExpression ||
              element instanceof PhpGoto) {
            return;
          }
          // Expressions that are direct children of a use statement are skipped.
          if (!(element.getParent() instanceof PhpUse)) {
            analyzeExpression((PhpExpression)element, holder);
          }
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // A call such as parent::__construct() has a non-Variable qualifier and is skipped;
        // $obj->__construct() goes on to the general check.
        if (PhpLangUtil.equalsMethodNames(reference.getName(), "__construct") &&
            !(reference.getClassReference() instanceof Variable)) {
          return;  // explicit constructor calls not made on a variable are skipped
        }
        // Delegating keeps the same filters that apply to every other expression.
        visitPhpElement(reference);
      }
    };
  }

  private static void analyzeExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder) {
    // The side-effect check keeps calls and other effectful expressions from being flagged, except
    // for a created Throwable that is never thrown.
    if (isResultUnused(psiElement) &&
        (psiElement instanceof NewExpression && hasOnlyThrowableTypes(psiElement) ||
         !PhpSideEffectDetector.canContainSideEffect(psiElement))) {
      // Computed once because both reporting paths need it to decide which fixes to offer.
      boolean isInsideSingleStatement = isInsideSingleStatement(psiElement);
      // This is tested again without the NewExpression condition, so a side-effect-free expression
      // such as $e; whose type is only Throwable is also reported as not thrown.
      if (hasOnlyThrowableTypes(psiElement)) {
        registerUnusedThrowable(psiElement, holder, isInsideSingleStatement);
      }
      else {
        registerUnusedExpression(psiElement, holder, isInsideSingleStatement);
      }
    }
  }

  /**
   * In foo() && $x; the right operand $x is treated as unused because the whole expression is
   * unused and foo() may have side effects; the replace fix then turns the statement into foo().
   */
  private static boolean isResultUnused(@NotNull PhpExpression psiElement) {
    PsiElement parent = psiElement.getParent();
    // right operand of an unused short-circuit expression whose left side may have side effects
    if (parent instanceof BinaryExpression &&
        ((BinaryExpression)parent).getRightOperand() == psiElement &&
        PhpLangUtil.isShortCircuitOperator(((BinaryExpression)parent).getOperationType()) &&
        !PhpCodeInsightUtil.isResultUsed(parent) &&
        PhpSideEffectDetector.canContainSideEffect(((BinaryExpression)parent).getLeftOperand())) {
      return true;
    }

    // In every other case, the general result-usage check decides.
    return !PhpCodeInsightUtil.isResultUsed(psiElement);
  }

  /**
   * The test is applied to the parent, so the expression must itself be the whole statement.
   */
  public static boolean isInsideSingleStatement(@NotNull PsiElement psiElement) {
    PsiElement parent = psiElement.getParent();
    return PhpRedundantAssignmentToPromotedFieldInspection.isSingleStatement(parent);
  }

  private static void registerUnusedExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder, boolean isInsideSingleStatement) {
    PsiElement parent = psiElement.getParent();
    List<LocalQuickFix> fixes = new ArrayList<>();
    if (isInsideSingleStatement) {
      // The delete fix targets the parent statement, not just the expression, so no empty
      // statement is left behind.
      fixes.add(LocalQuickFix.from(new PhpDeleteElementQuickFix(parent)));
    }
    // Replacing the binary parent with its left operand keeps the left side's possible side
    // effects and drops only the unused right side.
    if (parent instanceof BinaryExpression && ((BinaryExpression)parent).getLeftOperand() != null) {
      fixes.add(LocalQuickFix.from(new PhpReplaceWithElementQuickFix(parent, ((BinaryExpression)parent).getLeftOperand())));
    }

    holder.registerProblem(getElementToHighlight(psiElement),
                           PhpBundle.message("inspection.expression.result.unused.problem"),
                           fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  private static void registerUnusedThrowable(@NotNull PhpExpression expression, @NotNull ProblemsHolder holder, boolean insideSingleStatement) {
    // Adding a throw only makes sense for a standalone statement, so otherwise the problem carries
    // no fix.
    LocalQuickFix[] fixes = insideSingleStatement ? new LocalQuickFix[]{PhpAddThrowBeforeExceptionQuickFix.INSTANCE}
                                                  : LocalQuickFix.EMPTY_ARRAY;
    holder.registerProblem(getElementToHighlight(expression),
                           PhpBundle.message("inspection.php.throwable.not.thrown.inspection.display.name"),
                           fixes);
  }

  private static @NotNull PsiElement getElementToHighlight(@NotNull PhpExpression psiElement) {
    // For a match expression, only its first child is highlighted instead of the whole expression
    // with all its arms.
    return psiElement instanceof PhpMatchExpression ? psiElement.getFirstChild() : psiElement;
  }

  private static boolean hasOnlyThrowableTypes(@NotNull PhpExpression expression) {
    PhpIndex phpIndex = PhpIndex.getInstance(expression.getProject());
    PhpType type = expression.getGlobalType();
    // An empty type gives false, so an expression of unknown type never counts as a throwable.
    // Every listed type must have \Throwable as a supertype, resolved through the project index.
    return !type.isEmpty() && ContainerUtil.all(type.getTypes(), t -> PhpType.findSuper("\\Throwable", t, phpIndex));
  }
}
