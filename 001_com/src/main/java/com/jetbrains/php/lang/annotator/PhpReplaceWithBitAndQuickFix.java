/*
 * Quick fix that replaces the element it was created for with the element built by
 * PhpPsiElementFactory.createBitAnd, and labels itself with the shared replace-with message filled
 * with "&".
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceWithBitAndQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpReplaceWithBitAndQuickFix(PsiElement pipe) {
    super(pipe);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement pipe, @NotNull ModPsiUpdater updater) {
    // The new element is created for the action's project, and replace swaps it into the target's
    // place.
    pipe.replace(PhpPsiElementFactory.createBitAnd(context.project()));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "&");
  }
}
