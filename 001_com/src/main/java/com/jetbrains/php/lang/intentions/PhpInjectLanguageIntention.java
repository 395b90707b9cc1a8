/*
 * Marks a PHP string literal for language injection by adding a @lang tag. When the literal has no
 * doc comment, a new comment built from the template is inserted before the literal. When a doc
 * comment exists, a @lang tag parsed from the same template is inserted into it. Afterwards the
 * placeholder language word is selected so the user can overwrite it. The action is offered only
 * when the host literal's doc comment has no @lang tag yet.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.injection.PhpInjectorBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInjectLanguageIntention extends PsiUpdateModCommandAction<PsiElement> {

  /**
   * One message serves as both the intention name and its family name.
   */
  @IntentionName
  @IntentionFamilyName
  public static final String TEXT = PhpBundle.message("inject.language.using.phpdoc");
  private static final String LANGUAGE = "text";
  /**
   * LANGUAGE is a placeholder that invoke locates and selects after insertion.
   */
  private static final String TEMPLATE = "/** @lang " + LANGUAGE + " */";

  public PhpInjectLanguageIntention() {
    super(PsiElement.class);
  }

  @Override
  protected void invoke(@NotNull ActionContext actionContext, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PsiElement host = getHost(element);
    if (host != null) {
      PhpDocComment phpDoc = PhpInjectorBase.getDocComment(host);
      PsiElement added;
      if (phpDoc == null) {
        var comment = PhpPsiElementFactory.createFromText(actionContext.project(), PhpDocComment.class, TEMPLATE);
        assert comment != null;
        // The new comment becomes a sibling placed immediately before the host literal.
        added = host.getParent().addBefore(comment, host);
      }
      else {
        var lang = PhpPsiElementFactory.createFromText(actionContext.project(), PhpDocLangTag.class, TEMPLATE);
        assert lang != null;
        // The tag goes before the doc comment's last child, so it ends up inside the existing
        // comment and not after it.
        added = phpDoc.addBefore(lang, phpDoc.getLastChild());
      }

      int selectionPos = added.getText().indexOf(LANGUAGE);
      if (selectionPos >= 0) {
        int selectionStart = added.getTextOffset() + selectionPos;
        updater.select(TextRange.from(selectionStart, LANGUAGE.length()));
      }
    }
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext actionContext, @NotNull PsiElement element) {
    PsiElement host = getHost(element);
    if (host != null) {
      PhpDocComment phpDoc = PhpInjectorBase.getDocComment(host);
      // The action is shown only when no @lang tag is found in the host's doc comment.
      PsiElement lang = PhpPsiUtil.getChildByCondition(phpDoc, PhpDocLangTag.INSTANCEOF);
      if (lang == null) {
        return Presentation.of(getFamilyName());
      }
    }

    // Returning null hides the action.
    return null;
  }

  @Nullable
  private static PsiElement getHost(@NotNull PsiElement element) {
    PsiElement originalElement = element.getOriginalElement();
    // Starts from the nearest enclosing string literal of the original element;
    // getLargestStringLiteral may return null, in which case there is no host.
    PsiElement stringLiteral = PhpPsiUtil.getParentOfClass(originalElement, StringLiteralExpression.class);
    return PhpInjectionUtil.getLargestStringLiteral(stringLiteral);
  }

  @Override
  public @NotNull String getFamilyName() {
    return TEXT;
  }
}
