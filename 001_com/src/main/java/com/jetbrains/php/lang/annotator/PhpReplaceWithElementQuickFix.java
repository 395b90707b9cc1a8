/*
 * Quick fix that replaces its target with a replacement element chosen at construction. The
 * replacement is held through a smart pointer so it can be found again after PSI changes.
 * getPresentation hides the fix once that pointer stops resolving, and invoke expects the pointer
 * to still resolve. Without explicit text, the label is the replace-with message filled with the
 * replacement's text.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.jetbrains.php.PhpBundle;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceWithElementQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  /**
   * A smart pointer rather than a direct reference, so the replacement can still be resolved after
   * the file is modified between creation and invoke.
   */
  private @NotNull SmartPsiElementPointer<PsiElement> myReplacementPointer;
  private final @NotNull @Nls String myText;

  public PhpReplaceWithElementQuickFix(PsiElement element, PsiElement replacement) {
    this(element, replacement, PhpBundle.message("intention.family.name.replace.with", replacement.getText()));
  }

  public PhpReplaceWithElementQuickFix(PsiElement element, PsiElement replacement, @NotNull @Nls String text) {
    super(element);
    myReplacementPointer = SmartPointerManager.createPointer(replacement);
    myText = text;
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // Returning null keeps the fix from being offered when the replacement element no longer
    // exists.
    if (myReplacementPointer.getElement() == null) return null;
    return Presentation.of(myText);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // requireNonNull throws NullPointerException if the pointer stopped resolving after the
    // presentation check passed.
    element.replace(Objects.requireNonNull(myReplacementPointer.getElement()));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "");
  }
}
