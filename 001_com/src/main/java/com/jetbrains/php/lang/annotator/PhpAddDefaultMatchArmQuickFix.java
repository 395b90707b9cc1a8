package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a default arm to a match whose arms do not cover every value of its argument, so an unhandled value no longer
 * throws UnhandledMatchError: "default => null" after the last arm, with the comma before it.
 */
public class PhpAddDefaultMatchArmQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpAddDefaultMatchArmQuickFix(@NotNull PsiElement matchArgument) {
    super(matchArgument);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "default => null");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement argument, @NotNull ModPsiUpdater updater) {
    PhpMatchExpression match = PhpPsiUtil.getParentOfClass(argument, PhpMatchExpression.class);
    PsiElement closingBrace = match == null ? null : PhpPsiUtil.getChildOfType(match, PhpTokenTypes.chRBRACE);
    if (closingBrace == null) return;
    PsiElement last = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(closingBrace, true);
    if (last != null && !PhpPsiUtil.isOfType(last, PhpTokenTypes.opCOMMA) && !PhpPsiUtil.isOfType(last, PhpTokenTypes.chLBRACE)) {
      match.addAfter(PhpPsiElementFactory.createComma(context.project()), last);
    }
    match.addBefore(PhpPsiElementFactory.createMatchArm(context.project(), "default", "null"), closingBrace);
  }
}
