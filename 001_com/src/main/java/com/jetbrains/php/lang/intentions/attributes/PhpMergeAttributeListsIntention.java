/*
 * Merges an attribute list with the attribute list that directly follows it, moving every
 * attribute of the second list into the first and then deleting the second. The static
 * getAttributeList, also used by the flip intention, finds the list around the caret by walking up
 * with Statement as the stop condition. Availability requires both lists to hold at least one
 * attribute.
 */
package com.jetbrains.php.lang.intentions.attributes;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMergeAttributeListsIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpMergeAttributeListsIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return PhpBundle.message("intention.family.name.merge.with.following.attribute.list");
  }

  @Override
  protected void invoke(@NotNull ActionContext context,
                        @NotNull PsiElement element,
                        @NotNull ModPsiUpdater updater) {
    PhpAttributesList attributeList1 = getAttributeList(element);

    PhpAttributesList attributeList2 =
      ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(attributeList1, true), PhpAttributesList.class);
    if (attributeList1 == null || attributeList2 == null) {
      return;
    }

    // Starts the insertion point at the last non-whitespace element before the first list's final
    // child, so new attributes go in ahead of its closing token.
    PsiElement addAfter = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(attributeList1.getLastChild(), true);

    // Each inserted attribute becomes the new insertion point, which keeps the original order. For
    // #[A] #[B, C], a comma and B go after A, then a comma and C go after B, giving #[A, B, C].
    for (PhpAttribute attribute : attributeList2.getAttributes()) {
      // A comma is added only when the insertion point is not already one, so a trailing comma as
      // in #[A,] is reused and no double comma appears.
      if (!PhpPsiUtil.isOfType(addAfter, PhpTokenTypes.opCOMMA)) {
        addAfter = attributeList1.addAfter(PhpPsiElementFactory.createComma(context.project()), addAfter);
      }

      addAfter = attributeList1.addAfter(attribute, addAfter);
    }

    attributeList2.delete();
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    PhpAttributesList attributeList1 = getAttributeList(element);
    // An empty first list is rejected, as is an empty second list below, so the merge is offered
    // only when both lists contain attributes.
    if (attributeList1 == null || attributeList1.getAttributes().isEmpty()) {
      return null;
    }

    PsiElement attribute = PhpPsiUtil.getNextSiblingIgnoreWhitespace(attributeList1, true);
    if (attribute instanceof PhpAttributesList attributesList && !attributesList.getAttributes().isEmpty()) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }

  /**
   * Shared with the flip intention. It returns the nearest enclosing attribute list of the
   * element, using Statement.INSTANCEOF as the stop condition, and returns null when the element
   * is not inside one.
   */
  public static @Nullable PhpAttributesList getAttributeList(@NotNull PsiElement element) {
    return (PhpAttributesList)PhpPsiUtil.getParentByCondition(element, false, PhpAttributesList.class::isInstance, Statement.INSTANCEOF);
  }
}
