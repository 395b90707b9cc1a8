/*
 * Flags octal integer literals written with only a leading zero, such as 0755, in code targeting
 * PHP 8.1 or later, and offers a fix that rewrites them with the explicit 0o prefix. The visitor
 * checks the first token of each expression. The shared quick fix instance rebuilds the literal
 * text and swaps it in.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpImplicitOctalLiteralUsageInspection extends PhpInspection {

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Below this level the check is not applied.
    return PhpLanguageLevel.PHP810;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        PsiElement firstChild = expression.getFirstChild();
        // The lexer classes both 0755 and 0o755 as OCTAL_INTEGER, so the prefix test, which
        // ignores case and so also covers 0O, is what keeps literals that are already explicit
        // from being reported.
        if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.OCTAL_INTEGER)
            && !StringUtil.startsWithIgnoreCase(firstChild.getText(), "0o")) {
           holder.registerProblem(
             expression,
             PhpBundle.message("inspection.family.name.replace.implicit.octal.literal.with.explicit.one"),
             PhpReplaceImplicitOctalLiteralWithExplicitOne.INSTANCE
           );
        }
      }
    };
  }

  private static class PhpReplaceImplicitOctalLiteralWithExplicitOne extends PsiUpdateModCommandQuickFix {
    public static final PhpReplaceImplicitOctalLiteralWithExplicitOne INSTANCE = new PhpReplaceImplicitOctalLiteralWithExplicitOne();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.family.name.replace.implicit.octal.literal.with.explicit.one");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem is registered on the expression itself, so this check only guards against
      // being handed any other element.
      if (element instanceof PhpExpression) {
        PhpExpression implicitOctalLiteral = (PhpExpression) element;
        // The first character, the implicit leading zero, is dropped and replaced by the prefix.
        // For example, 0755 becomes 0o755.
        PhpExpression explicitOctalLiteral = PhpPsiElementFactory.createFromText(
          project, PhpExpression.class, "0o" + implicitOctalLiteral.getText().substring(1)
        );
        // If the text cannot be parsed into an expression, the code is left unchanged.
        if (explicitOctalLiteral == null) return;
        implicitOctalLiteral.replace(explicitOctalLiteral);
      }
    }
  }
}
