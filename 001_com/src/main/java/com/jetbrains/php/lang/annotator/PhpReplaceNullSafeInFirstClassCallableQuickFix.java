/*
 * Quick fix that rewrites a first-class callable built on null-safe access, such as `$a?->b(...)`,
 * into a ternary with an explicit null check. The target element is the null-safe operator, and
 * its parent must be a member reference with a class reference. That class reference text appears
 * twice in the result, so the fix is hidden when it could have side effects. The fix also requires
 * the coalesce operator language feature. Invoke takes the class reference text first, then strips
 * the null-safe operators from the chain, climbs to the outermost member reference and replaces it
 * with the ternary.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceNullSafeInFirstClassCallableQuickFix extends PsiUpdateModCommandAction<PsiElement> {

  public PhpReplaceNullSafeInFirstClassCallableQuickFix(@NotNull PsiElement nullSafeOrator) {
    super(nullSafeOrator);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.with.coalesce.operator");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement startElement) {
    if (!PhpLanguageFeature.COALESCE_OPERATOR.isSupported(context.project())) return null;

    PhpBaseMemberReference memberReference = ObjectUtils.tryCast(startElement.getParent(), PhpBaseMemberReference.class);
    if (memberReference == null) return null;

    PhpExpression classReference = memberReference.getClassReference();
    if (classReference == null) return null;

    // The receiver is evaluated again in both the condition and the chosen branch, so an
    // expression with side effects would change behaviour.
    if (PhpSideEffectDetector.canContainSideEffect(classReference)) return null;

    return Presentation.of(getFamilyName()).withPriority(PriorityAction.Priority.HIGH);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
    PhpBaseMemberReference memberReference = ObjectUtils.tryCast(startElement.getParent(), PhpBaseMemberReference.class);
    if (memberReference == null) return;

    PhpExpression classReference = memberReference.getClassReference();
    if (classReference == null) return;

    // Taken before any operator is removed, while the receiver still has its original text.
    String classReferenceText = classReference.getText();

    removeNullSafeOperators(memberReference);

    PhpBaseMemberReference topmostMemberReference = memberReference;
    // Climbing to the outermost member reference makes the whole chain the ternary's branch, e.g.
    // `$a?->b()->c(...)` rather than only `$a?->b()`.
    while (topmostMemberReference.getParent() instanceof PhpBaseMemberReference) {
      topmostMemberReference = (PhpBaseMemberReference)topmostMemberReference.getParent();
    }

    // For `$a?->b(...)` this yields `$a != null ? $a->b(...) : null`.
    String newExpressionText = String.format("%s != null ? %s : null", classReferenceText, topmostMemberReference.getText());

    TernaryExpression newExpression = PhpPsiElementFactory.createFromText(context.project(), TernaryExpression.class, newExpressionText);
    assert newExpression != null;

    topmostMemberReference.replace(newExpression);
  }

  /**
   * Walks the chain, deleting each null-safe operator reported for the current member reference
   * and moving to the member reference that owns that operator. It stops when no operator is
   * reported or the owner is not a member reference.
   */
  private static void removeNullSafeOperators(@NotNull PhpBaseMemberReference memberReference) {
    while (memberReference != null) {
      PsiElement nullSafeOperator = PhpAnnotatorVisitor.getNullSafeOperator(memberReference);
      if (nullSafeOperator == null) {
        break;
      }

      // The owner is read before the delete, because a deleted element is detached from the tree.
      memberReference = ObjectUtils.tryCast(nullSafeOperator.getParent(), PhpBaseMemberReference.class);
      nullSafeOperator.delete();
    }
  }
}
