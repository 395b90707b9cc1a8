/*
 * Offers a quick fix that replaces a PSI element with a PHP class reference built from the text
 * that PhpUnwrapClassReferenceGroupQuickFix.getUnwrappedText returns for it, and shows that same
 * text in the action's label.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnwrapClassReferenceQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpUnwrapClassReferenceQuickFix(@NotNull PsiElement group) {
    super(group);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // The label uses the same unwrapped text that unwrapGroup inserts, so the offered replacement
    // matches the edit.
    return Presentation.of(PhpBundle.message("intention.family.name.replace.with", PhpUnwrapClassReferenceGroupQuickFix.getUnwrappedText(element)));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement group, @NotNull ModPsiUpdater updater) {
    // Delegates to the static helper so the same replacement can also be run outside this action.
    unwrapGroup(group);
  }

  public static void unwrapGroup(@NotNull PsiElement group) {
    // A fresh class reference is parsed from text and then swapped into the old element's place in
    // the tree.
    PsiElement newElement = PhpPsiElementFactory.createClassReference(group.getProject(), PhpUnwrapClassReferenceGroupQuickFix.getUnwrappedText(group));
    group.replace(newElement);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.unwrap.type");
  }
}
