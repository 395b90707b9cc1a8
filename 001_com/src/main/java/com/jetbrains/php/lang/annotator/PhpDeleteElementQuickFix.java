/*
 * Quick fix that deletes a PSI element, labelled by default with a bundle message built from the
 * element's text. A delivery token type, when set, makes removeStatementWithDelivery remove the
 * element together with that adjoining token and skips all other handling. Without one, a
 * set-operation modifier first loses its following "(", "set" and ")" tokens, and a bare set
 * keyword loses the parentheses around it. The element itself is deleted in every case.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDeleteElementQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  @Nls
  private final String myText;
  /**
   * Null unless a delivery constructor assigns it, which happens after the chained constructor has
   * run.
   */
  private IElementType myDelivery;

  public PhpDeleteElementQuickFix(@NotNull PsiElement element) {
    // The label is built from the element's text when the fix is created.
    this(element, PhpBundle.message("quick.fix.delete", element.getText()));
  }

  public PhpDeleteElementQuickFix(@NotNull PsiElement element, @NotNull IElementType delivery) {
    this(element);
    myDelivery = delivery;
  }

  public PhpDeleteElementQuickFix(@NotNull PsiElement element, @Nls String text) {
    super(element);
    myText = text;
  }

  public PhpDeleteElementQuickFix(@NotNull PsiElement element, @Nls String text, @Nullable IElementType delivery) {
    this(element, text);
    myDelivery = delivery;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // The label text also serves as the family name.
    return myText;
  }

  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    deleteElement(element);
  }

  private void deleteElement(@NotNull PsiElement element) {
    // Returns early, so the parenthesis handling below never runs when a delivery token is set.
    if (myDelivery != null) {
      PhpCodeEditUtil.removeStatementWithDelivery(element, myDelivery);
      return;
    }

    // Only the tokens after the modifier are removed here; the modifier itself is deleted further
    // down.
    if (PhpModifierListImpl.isSetOperationModifier(element)) {
      deleteSetOperation(element);
    }

    // A set keyword has its "(" searched backwards and its ")" forwards.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwSET)) {
      PsiElement lparen = PhpPsiUtil.getPrevSiblingByCondition(element, it -> PhpPsiUtil.isOfType(it, PhpTokenTypes.chLPAREN));
      PsiElement rparen = PhpPsiUtil.getNextSiblingByCondition(element, it -> PhpPsiUtil.isOfType(it, PhpTokenTypes.chRPAREN));
      // Both parentheses must be found; if only one exists, just the keyword is deleted.
      if (lparen != null && rparen != null) {
        lparen.delete();
        rparen.delete();
      }
    }

    element.delete();
  }

  /**
   * Each search starts at the element and looks forward independently for the first match. The
   * three tokens are deleted only when all three are found, and the element itself stays.
   */
  public static void deleteSetOperation(PsiElement element) {
    PsiElement lparen = PhpPsiUtil.getNextSiblingByCondition(element, it -> PhpPsiUtil.isOfType(it, PhpTokenTypes.chLPAREN));
    PsiElement set = PhpPsiUtil.getNextSiblingByCondition(element, it -> PhpPsiUtil.isOfType(it, PhpTokenTypes.kwSET));
    PsiElement rparen = PhpPsiUtil.getNextSiblingByCondition(element, it -> PhpPsiUtil.isOfType(it, PhpTokenTypes.chRPAREN));
    if (lparen != null && set != null && rparen != null) {
      lparen.delete();
      set.delete();
      rparen.delete();
    }
  }
}
