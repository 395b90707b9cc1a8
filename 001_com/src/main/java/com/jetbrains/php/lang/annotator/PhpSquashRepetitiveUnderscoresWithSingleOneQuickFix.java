/*
 * Quick fix that collapses each run of repeated underscores in an expression's text into a single
 * underscore, then replaces the expression with a NUMBER element parsed from the result. The label
 * and invoke derive that text through the same helper, so the preview always matches what gets
 * applied.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix extends PsiUpdateModCommandAction<PhpExpression> {

  public PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix(@NotNull PhpExpression expression) {
    super(expression);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpExpression element) {
    return Presentation.of(PhpBundle.message("replace.with.01", getNumberTextWithSquashedUnderscores(element.getText())));
  }

  private static @NotNull String getNumberTextWithSquashedUnderscores(@NotNull String text) {
    // The pattern "__+" matches two or more underscores. For example, 1__000___000 becomes
    // 1_000_000, while single underscores and text without underscores pass through unchanged.
    return text.replaceAll("__+", "_");
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("squash.repetitive.underscores");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpExpression element, @NotNull ModPsiUpdater updater) {
    PsiElement numberWithRemovedSeparators = PhpPsiElementFactory
      .createFromText(context.project(), PhpElementTypes.NUMBER, getNumberTextWithSquashedUnderscores(element.getText()));
    // If the factory yields no element for the squashed text, the fix returns without changing
    // anything.
    if (numberWithRemovedSeparators == null) {
      return;
    }
    element.replace(numberWithRemovedSeparators);
  }
}
