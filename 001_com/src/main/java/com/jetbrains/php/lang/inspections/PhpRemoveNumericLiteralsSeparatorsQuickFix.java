/*
 * Rewrites a PHP numeric literal by building a fresh NUMBER element from the text that
 * PhpPsiUtil.getLiteralText returns and putting it in place of the old one, through the
 * mod-command updater. INSTANCE is one shared instance, which works because the class has no
 * fields.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpRemoveNumericLiteralsSeparatorsQuickFix extends PsiUpdateModCommandQuickFix {
  static final LocalQuickFix INSTANCE = new PhpRemoveNumericLiteralsSeparatorsQuickFix();

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("remove.numeric.literals.separators");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The fix may be invoked on a token inside the literal, so it climbs to the nearest enclosing
    // PhpExpression. It bails out unless that expression is a NUMBER, so other expressions are
    // left untouched.
    PsiElement number = PhpPsiUtil.getParentOfClass(element, false, PhpExpression.class);
    if (!PhpPsiUtil.isOfType(number, PhpElementTypes.NUMBER)) return;
    PsiElement numberWithRemovedSeparators =
      PhpPsiElementFactory.createFromText(project, PhpElementTypes.NUMBER, PhpPsiUtil.getLiteralText(number));
    // If the factory cannot parse the text as a NUMBER, nothing is replaced.
    if (numberWithRemovedSeparators == null) return;
    number.replace(numberWithRemovedSeparators);
  }
}
