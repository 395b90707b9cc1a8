/*
 * Quick fix action that replaces the type in a PHP type declaration with a new type given at
 * construction, with a title naming that type.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public final class PhpUpdateTypeDeclarationQuickFix extends PsiUpdateModCommandAction<PhpTypeDeclaration> {
  private final PhpType myNewType;

  public PhpUpdateTypeDeclarationQuickFix(final PhpTypeDeclaration typeDeclaration, final PhpType newType) {
    super(typeDeclaration);
    myNewType = newType;
  }

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("inspection.php.redundant.type.in.union.type.fix.name");
  }

  @Override
  protected @NotNull Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpTypeDeclaration element) {
    // The title shows the replacement type's string form, so it can differ for each offered fix
    // even within the same family.
    return Presentation.of(PhpBundle.message("quickfix.change.type", myNewType.toString()));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclaration element, @NotNull ModPsiUpdater updater) {
    // Only the implementation class has update; any other PhpTypeDeclaration leaves the code
    // unchanged without an error.
    PhpTypeDeclarationImpl typeDeclaration = ObjectUtils.tryCast(element, PhpTypeDeclarationImpl.class);
    if (typeDeclaration == null) {
      return;
    }
    typeDeclaration.update(myNewType);
  }
}
