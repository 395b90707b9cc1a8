/*
 * Copies a property's name and default value text into a new class constant. It inserts the
 * constant before the property's declaration statement, then removes the property from that
 * declaration.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a property with a default value into a class constant of that value: "public $a = 1;" becomes "const a = 1;"
 * (an interface may hold constants, not properties).
 */
public class PhpReplaceWithConstantQuickFix extends PsiUpdateModCommandAction<Field> {
  public PhpReplaceWithConstantQuickFix(@NotNull Field field) {
    super(field);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "const");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Field field, @NotNull ModPsiUpdater updater) {
    PsiElement defaultValue = field.getDefaultValue();
    PsiElement declaration = field.getParent();
    // Without a default value the constant would have nothing to hold, so the fix does nothing.
    // The declaration's parent is needed as the container for the insertion.
    if (defaultValue == null || declaration == null || declaration.getParent() == null) return;
    PsiElement constant = PhpPsiElementFactory.createClassConstant(context.project(), null, field.getName(), defaultValue.getText());
    // The constant is added first because removing the property may delete the declaration, which
    // is the anchor for addBefore.
    declaration.getParent().addBefore(constant, declaration);
    PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
  }
}
