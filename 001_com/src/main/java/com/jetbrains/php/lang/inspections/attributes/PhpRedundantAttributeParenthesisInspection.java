/*
 * Flags PHP attributes written with an empty argument list, such as #[Foo()], and offers a fix
 * that deletes the parentheses. The visitor finds the "(" and ")" tokens among the attribute's
 * children and reports a problem, highlighted like unused code, over just that span. It attaches
 * one shared quick fix, which finds the same two tokens again and removes them along with
 * everything between. The inspection declares PHP 8.0 as its minimum language level.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantAttributeParenthesisInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        PsiElement lParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chLPAREN);
        PsiElement rParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chRPAREN);

        // Only an attribute that has both parentheses and no first parameter is reported; one
        // without parentheses or with any argument is skipped.
        if (lParen == null || rParen == null || attribute.getParameter(0) != null) return;

        // The range is relative to the attribute, because getTextRangeInParent measures from the
        // parent; for "Foo()" it runs from offset 3 to 5, covering only "()".
        holder.registerProblem(attribute,
                               PhpBundle.message("inspection.message.redundant.parenthesis"),
                               ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                               TextRange.create(lParen.getTextRangeInParent().getStartOffset(), rParen.getTextRangeInParent().getEndOffset()),
                               new LocalQuickFix[]{PhpRemoveParenthesisQuickFix.INSTANCE});
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpRemoveParenthesisQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so a single instance serves every reported problem.
     */
    static final LocalQuickFix INSTANCE = new PhpRemoveParenthesisQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.parenthesis");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement attribute, @NotNull ModPsiUpdater updater) {
      PsiElement lParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chLPAREN);
      PsiElement rParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chRPAREN);

      // This deletes "(" through ")" inclusive and depends on both tokens being present, which the
      // visitor checked before registering the problem.
      attribute.deleteChildRange(lParen, rParen);
    }
  }
}
