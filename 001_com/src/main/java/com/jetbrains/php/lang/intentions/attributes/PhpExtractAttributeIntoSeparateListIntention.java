/*
 * Splits one attribute out of a multi-attribute PHP attribute list into its own list placed right
 * after the original, so #[A, B] with the caret on B becomes #[A] #[B]. The same lookup, which
 * walks up from the caret to a PhpAttribute and uses Statement as its stop condition, drives both
 * availability and the edit. The action is offered only when the containing list holds more than
 * one attribute, so it never leaves an empty list behind.
 */
package com.jetbrains.php.lang.intentions.attributes;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtractAttributeIntoSeparateListIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpExtractAttributeIntoSeparateListIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return PhpBundle.message("intention.family.name.extract.attribute.into.separate.list");
  }

  @Override
  protected void invoke(@NotNull ActionContext context,
                        @NotNull PsiElement element,
                        @NotNull ModPsiUpdater updater) {
    PsiElement attribute = getAttribute(element);
    if (attribute == null) {
      return;
    }
    PsiElement attributeList = attribute.getParent();
    // The new list is built from the attribute's text before the attribute is removed, and it is
    // added to the original list's parent so it sits as that list's next sibling.
    attributeList
      .getParent()
      .addAfter(PhpPsiElementFactory.createAttributesList(context.project(), attribute.getText()), attributeList);

    // Removes the attribute together with an adjacent comma, so the remaining list stays well
    // formed, for example #[A, B] becomes #[A] and not #[A, ].
    PhpCodeEditUtil.removeStatementWithDelivery(attribute, PhpTokenTypes.opCOMMA);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context,
                                                   @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }
    PhpAttribute attribute = getAttribute(element);
    // The cast assumes the attribute's direct parent is a PhpAttributesList; a count of one is
    // rejected because extracting the only attribute would leave an empty list.
    return attribute != null && ((PhpAttributesList)attribute.getParent()).getAttributes().size() > 1
           ? Presentation.of(getFamilyName())
           : null;
  }

  private static @Nullable PhpAttribute getAttribute(@NotNull PsiElement element) {
    return (PhpAttribute)PhpPsiUtil.getParentByCondition(element, false, PhpAttribute.class::isInstance, Statement.INSTANCEOF);
  }
}
