/*
 * Builds a define() call from a constant's fully qualified name and value text. It places the call
 * before the statement that declares the constant, then removes the constant from that statement.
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

/**
 * Declares a constant with define() instead of const, which may stand anywhere: "const A = 1;" becomes
 * "define('A', 1);" (in a namespace the name is the qualified one, as const would make it).
 */
public class PhpReplaceWithDefineQuickFix extends PsiUpdateModCommandAction<Constant> {
  public PhpReplaceWithDefineQuickFix(@NotNull Constant constant) {
    super(constant);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "define()");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Constant constant, @NotNull ModPsiUpdater updater) {
    PsiElement value = constant.getValue();
    Statement declaration = PhpPsiUtil.getParentOfClass(constant, Statement.class);
    // A constant with no value, or with no enclosing statement, is left unchanged.
    if (value == null || declaration == null) return;
    // The leading backslash of the FQN is dropped, so a "const A = 1;" in namespace N, whose FQN
    // is "\N\A", becomes define('N\A', 1).
    String name = constant.getFQN().startsWith("\\") ? constant.getFQN().substring(1) : constant.getFQN();
    Statement define = PhpPsiElementFactory.createStatement(context.project(), "define('" + name + "', " + value.getText() + ");");
    // Inserting comes before removing because removing the statement's only constant may delete
    // the statement, which is the anchor here.
    declaration.getParent().addBefore(define, declaration);
    // The comma is the separator between constants of one statement, as in "const A = 1, B = 2;".
    PhpCodeEditUtil.removeStatementWithDelivery(constant, PhpTokenTypes.opCOMMA);
  }
}
