/*
 * Removes a PHP attribute as an editor action whose label names that attribute. The name is
 * captured once in the constructor. The static removeAttribute is public, so other code can use
 * the same removal on any element inside an attribute list.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveAttributeQuickFix extends PsiUpdateModCommandAction<PhpAttribute> {
  /**
   * Read from the element when the action is created and may be null; it is used only to build the
   * family name.
   */
  private final @Nullable @NlsSafe String myAttributeName;

  public PhpRemoveAttributeQuickFix(@NotNull PhpAttribute element) {
    super(element);
    myAttributeName = element.getName();
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return PhpBundle.message("intention.family.name.remove.attribute", myAttributeName);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpAttribute element, @NotNull ModPsiUpdater updater) {
    removeAttribute(element);
  }

  public static void removeAttribute(@NotNull PsiElement element) {
    PhpAttributesList attributesList = PhpPsiUtil.getParentOfClass(element, PhpAttributesList.class);
    // A lone attribute takes its whole list with it, so removing A from #[A] leaves no empty
    // brackets. In #[A, B], or when no enclosing list is found, only the element is removed, with
    // the comma token type passed to the helper as the separator.
    if (attributesList != null && attributesList.getAttributes().size() == 1) {
      attributesList.delete();
    }
    else {
      PhpCodeEditUtil.removeStatementWithDelivery(element, PhpTokenTypes.opCOMMA);
    }
  }
}
