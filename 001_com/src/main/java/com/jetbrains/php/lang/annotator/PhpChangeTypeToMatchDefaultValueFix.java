/*
 * Abstract base for quick fixes that replace the declared type of a type declaration owner with a
 * stored type. Subclasses supply the family name and map the target element to its owner. invoke
 * finds that owner and calls updateType with myType.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpChangeTypeToMatchDefaultValueFix extends PsiUpdateModCommandAction<PsiElement> {

  protected final @NotNull PhpType myType;

  /**
   * Not read in this class; it is kept for subclasses.
   */
  protected final @NotNull PhpType myOldType;

  public PhpChangeTypeToMatchDefaultValueFix(@NotNull PsiElement element, @NotNull PhpType oldType, @NotNull PhpType type) {
    super(element);
    myType = type;
    myOldType = oldType;
  }

  @Override
  public abstract @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName();

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpTypeDeclarationOwner<PhpTypeDeclaration> typeDeclarationOwner = getTypeDeclarationOwner(element);

    // If no owner is found, the fix does nothing, leaving the code unchanged.
    if (typeDeclarationOwner == null) {
      return;
    }

    typeDeclarationOwner.updateType(myType);
  }

  protected abstract @Nullable PhpTypeDeclarationOwner<PhpTypeDeclaration> getTypeDeclarationOwner(@NotNull PsiElement element);
}
