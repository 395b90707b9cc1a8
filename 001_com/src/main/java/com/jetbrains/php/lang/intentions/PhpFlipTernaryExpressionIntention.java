/*
 * Swaps the true and false branches of the full ternary expression around the caret, then passes
 * its condition to PhpInvertIfIntention.updateCondition. getPresentation offers the action only
 * when the intention is available, the ternary is not short, and all three parts exist; invoke
 * repeats the null checks on the same lookup.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Intention which allows to flip "?" branches. Conditions are reversed automatically.
 *
 */
public final class PhpFlipTernaryExpressionIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpFlipTernaryExpressionIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.flip");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The ternary is looked up again here rather than stored, using the same search as
    // getPresentation.
    TernaryExpression ternaryExpression = getTernaryExpression(element);
    if (ternaryExpression == null) {
      return;
    }
    PhpPsiElement trueVariant = ternaryExpression.getTrueVariant();
    PhpPsiElement falseVariant = ternaryExpression.getFalseVariant();
    PhpPsiElement condition = ternaryExpression.getCondition();
    if (trueVariant == null || falseVariant == null || condition == null) {
      return;
    }
    // The true branch is copied first so its content survives being overwritten by the false
    // branch.
    PsiElement trueCopy = trueVariant.copy();
    trueVariant.replace(falseVariant);
    falseVariant.replace(trueCopy);

    // The condition is updated only after the swap; it is a separate element, so the branch
    // replacements leave it untouched.
    PhpInvertIfIntention.updateCondition(condition);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    final TernaryExpression parent = getTernaryExpression(element);
    // Short ternaries are rejected, as are incomplete ones where the parser found no condition or
    // branch.
    if (parent == null || parent.isShort() ||
        parent.getCondition() == null || parent.getTrueVariant() == null || parent.getFalseVariant() == null) {
      return null;
    }

    return Presentation.of(getFamilyName());
  }

  @Nullable
  private static TernaryExpression getTernaryExpression(@NotNull PsiElement element) {
    // The search upward stops at the enclosing Statement, so only a ternary inside the caret's own
    // statement is found.
    return (TernaryExpression)PhpPsiUtil.getParentByCondition(element, false, TernaryExpression.INSTANCEOF, Statement.INSTANCEOF);
  }
}
