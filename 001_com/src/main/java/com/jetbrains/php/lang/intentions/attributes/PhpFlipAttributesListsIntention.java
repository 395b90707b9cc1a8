/*
 * Swaps an attribute list with the attribute list that follows it, so #[A] #[B] becomes #[B] #[A].
 * It reuses the list lookup from the merge intention, which walks up from the caret. Availability
 * requires the next non-whitespace sibling of that list to be another attribute list, and the edit
 * moves that sibling in front of the first one.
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFlipAttributesListsIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpFlipAttributesListsIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return PhpBundle.message("intention.family.name.flip.attributes.lists");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpAttributesList attributeList1 = PhpMergeAttributeListsIntention.getAttributeList(element);
    PsiElement attributeList2 = PhpPsiUtil.getNextSiblingIgnoreWhitespace(attributeList1, true);
    if (attributeList1 == null || attributeList2 == null) {
      return;
    }

    // Inserts the second list before the first and then deletes the original second list; the
    // insertion has to come first, because deleting first would leave nothing to insert.
    attributeList1.getParent().addBefore(attributeList2, attributeList1);

    attributeList2.delete();
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    PhpAttributesList attributeList1 = PhpMergeAttributeListsIntention.getAttributeList(element);

    // The sibling must itself be an attribute list; whitespace between the two lists is skipped,
    // so lists on separate lines still qualify.
    return attributeList1 != null && PhpPsiUtil.getNextSiblingIgnoreWhitespace(attributeList1, true) instanceof PhpAttributesList
           ? Presentation.of(getFamilyName())
           : null;
  }
}
