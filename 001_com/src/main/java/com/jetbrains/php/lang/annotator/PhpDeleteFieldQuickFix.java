/*
 * Removes one property from its declaration statement and hands the whole edit to a shared helper
 * in PhpCodeEditUtil.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes a property; the declaration goes with it when the property was its only one.
 */
public class PhpDeleteFieldQuickFix extends PsiUpdateModCommandAction<Field> {
  public PhpDeleteFieldQuickFix(@NotNull Field field) {
    super(field);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quick.fix.delete", "property");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Field field, @NotNull ModPsiUpdater updater) {
    // opCOMMA is passed to the helper as the separator token, the one that divides several
    // properties of one declaration, as in "public $a, $b;".
    PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
  }
}
