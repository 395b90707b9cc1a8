/*
 * Swaps a single token. A public keyword is parsed from a small class snippet and put in place of
 * the var keyword, and the rest of the property declaration stays as it is.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the old "var" modifier with "public", which it means.
 */
public class PhpReplaceWithPublicQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpReplaceWithPublicQuickFix(@NotNull PsiElement varKeyword) {
    super(varKeyword);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "public");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement varKeyword, @NotNull ModPsiUpdater updater) {
    // The snippet "class A { public $a; }" only serves to make the parser produce a kwPUBLIC
    // token. If none is found, the var keyword stays.
    PsiElement publicKeyword = PhpPsiElementFactory.createFromText(context.project(), PhpTokenTypes.kwPUBLIC, "class A { public $a; }");
    if (publicKeyword != null) varKeyword.replace(publicKeyword);
  }
}
