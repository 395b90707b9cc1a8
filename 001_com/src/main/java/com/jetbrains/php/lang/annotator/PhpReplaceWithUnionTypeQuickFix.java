/*
 * Quick fix that rewrites a type declaration by replacing each opBIT_AND token that
 * PhpPsiUtil.getChildrenOfType finds under it with a fresh element from
 * PhpPsiElementFactory.createPipe. Other parts of the declaration are left as they are.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceWithUnionTypeQuickFix extends PsiUpdateModCommandAction<PhpTypeDeclaration> {
  public PhpReplaceWithUnionTypeQuickFix(PhpTypeDeclaration typeDeclaration) {
    super(typeDeclaration);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclaration typeDeclaration, @NotNull ModPsiUpdater updater) {
    // Every match gets its own newly created element, and a declaration with no matches is left
    // unchanged.
    for (PsiElement ampersand : PhpPsiUtil.getChildrenOfType(typeDeclaration, PhpTokenTypes.opBIT_AND)) {
      ampersand.replace(PhpPsiElementFactory.createPipe(context.project()));
    }
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with.union.type");
  }
}
