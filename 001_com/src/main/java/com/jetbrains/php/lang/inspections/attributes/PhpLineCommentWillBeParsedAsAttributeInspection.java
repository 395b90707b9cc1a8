/*
 * Warns about line comments that begin with "#[" when the project's PHP level does not support
 * attributes, because from PHP 8 that prefix starts an attribute. The visitor marks only those
 * first two characters. It offers two fixes: raise the language level to PHP 8.0, or insert a
 * space after the hash through the nested quick fix.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpLanguageLevelInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpLineCommentWillBeParsedAsAttributeInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // When attributes are already supported, "#[" is real attribute syntax, so no comment is
    // checked and the empty visitor is returned.
    if (PhpLanguageFeature.ATTRIBUTES.isSupported(holder.getProject())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return new PhpElementVisitor() {

      // The Composer level-sync flag is read once, when the visitor is built, and handed to each
      // level-switch fix this visitor creates.
      private final boolean syncWithComposer = ComposerDataService.getInstance(holder.getProject()).syncLanguageLevel();

      @Override
      public void visitComment(@NotNull PsiComment comment) {
        // Only line comments are checked, and the range 0..2 below covers exactly the "#[" prefix.
        if (PhpPsiUtil.isOfType(comment, PhpTokenTypes.LINE_COMMENT) && comment.getText().startsWith("#[")) {
          holder.registerProblem(
            comment,
            TextRange.create(0, 2),
            PhpBundle.message("inspection.message.comment.will.be.parsed.as.attribute.starting.with.php"),
            PhpLanguageLevelInspection.getSwitchLanguageLevelQuickFix(holder.getProject(), PhpLanguageLevel.PHP800, syncWithComposer,
                                                                      isOnTheFly),
            PhpInsertSpaceQuickFix.INSTANCE
          );
        }
      }
    };
  }

  private static class PhpInsertSpaceQuickFix extends PsiUpdateModCommandQuickFix {

    /**
     * The fix holds no state, so one shared instance is offered for every reported comment.
     */
    static final LocalQuickFix INSTANCE = new PhpInsertSpaceQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.insert.space.after");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      String text = element.getText();
      // The comment is rebuilt by parsing a PHP snippet and taking its line comment. For example,
      // "#[Foo]" gives the substring "Foo]" and becomes "# [Foo]". The "<?php" header makes the
      // snippet lex as PHP.
      element.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.LINE_COMMENT, "<?php\n # [" + text.substring(2)));
    }
  }
}
