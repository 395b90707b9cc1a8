/*
 * Quick fix that replaces a type declaration with a new declaration built from text supplied at
 * construction. The same text fills the per-instance label, while the family name is fixed, so
 * fixes with different texts still share one family.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceWithDnfTypeDeclarationQuickFix extends PsiUpdateModCommandAction<PhpTypeDeclaration> {
  /**
   * Source text for the replacement declaration, also shown in the label.
   */
  private final String myText;

  public PhpReplaceWithDnfTypeDeclarationQuickFix(PhpTypeDeclaration typeDecl, String text) {
    super(typeDecl);
    myText = text;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclaration typeDeclaration, @NotNull ModPsiUpdater updater) {
    // A target that is not a PhpTypeDeclarationImpl throws ClassCastException here, since
    // createWithText is reached only through that class.
    final PhpTypeDeclarationImpl element = (PhpTypeDeclarationImpl)typeDeclaration;
    typeDeclaration.replace(element.createWithText(myText));
  }

  @Override
  protected @Nullable Presentation getPresentation(final @NotNull ActionContext context, final @NotNull PhpTypeDeclaration element) {
    return Presentation.of(PhpBundle.message("intention.family.name.replace.with", myText));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with.dnf");
  }
}
