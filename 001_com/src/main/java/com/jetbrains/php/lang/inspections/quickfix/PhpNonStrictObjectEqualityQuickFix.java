/*
 * Quick fix that replaces a loose comparison operator between objects with its strict form, ==
 * with === and != with !==. applyFix parses a small dummy expression to get the strict token and
 * puts it in place of the existing operator element.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpNonStrictObjectEqualityQuickFix extends PsiUpdateModCommandQuickFix {

  /**
   * Shared instance; the constructor is protected, so any other instance can only come from a
   * subclass.
   */
  public static final PhpNonStrictObjectEqualityQuickFix INSTANCE = new PhpNonStrictObjectEqualityQuickFix();

  protected PhpNonStrictObjectEqualityQuickFix() {
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return PhpBundle.message("php.non.strict.object.equality.quick.fix.text");
  }

  /**
   * The family name uses its own message key, separate from the text getName returns.
   */
  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return getFamilyNameText();
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement operation, @NotNull ModPsiUpdater updater) {
    // Appending "=" turns "==" into "===" and "!=" into "!=="; the strict operator token is taken from this dummy expression
    String expressionText = "1" + operation.getText() + "=1;";
    // The token type follows the original operator: anything that is not == is treated as != and
    // gives the !== token, so "!=" produces "1!==1;" and its opNOT_IDENTICAL element is used.
    operation.replace(PhpPsiElementFactory
                        .createFromText(project,
                                        PhpPsiUtil.isOfType(operation, PhpTokenTypes.opEQUAL) ?
                                        PhpTokenTypes.opIDENTICAL : PhpTokenTypes.opNOT_IDENTICAL,
                                        expressionText));
  }

  @Nls
  private static String getFamilyNameText() {
    return PhpBundle.message("quickfix.non.strict.object.equality");
  }
}
