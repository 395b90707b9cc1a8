/*
 * Reports every short echo open tag in a PHP file and offers to rewrite all of them to a full
 * opening tag followed by an echo keyword. Tag collection is delegated to a helper on
 * PhpShortOpenTagInspection with a token-type filter. The visitor and the fix use the same filter,
 * so the fix touches exactly the set of tags that were reported.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpShortOpenEchoTagInspection extends PhpInspection {
  /**
   * A single fix instance is shared by all problems; it holds no state and works on the containing
   * file rather than only on the reported tag.
   */
  private static final LocalQuickFix QUICK_FIX = new PhpReplaceShortTagWithPhpEchoTagQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        PhpShortOpenTagInspection.collectOpenTagsByCondition(phpFile, c -> PhpPsiUtil.isOfType(c, PhpTokenTypes.PHP_ECHO_OPENING_TAG))
          .forEach(tag -> holder.registerProblem(tag, PhpBundle.message("inspection.php.short.echo.open.tag.description"), QUICK_FIX));
      }
    };
  }

  private static class PhpReplaceShortTagWithPhpEchoTagQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("replace.all.occurrences.with.php.echo");
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement element,
                            @NotNull ModPsiUpdater updater) {
      // The replacement tag is created once and used for every tag in the loop.
      final PsiElement openingTag = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.PHP_OPENING_TAG, "<?php");
      PhpShortOpenTagInspection.collectOpenTagsByCondition(element.getContainingFile(),
                                                           c -> PhpPsiUtil.isOfType(c, PhpTokenTypes.PHP_ECHO_OPENING_TAG))
        .forEach(tag -> {
          // The echo statement is the first following sibling of that type; if none exists, the
          // tag is left unchanged.
          final PhpEchoStatement echoStatement =
            (PhpEchoStatement)PhpPsiUtil.getNextSiblingByCondition(tag, e -> e instanceof PhpEchoStatement);
          if (echoStatement != null) {
            // The echo keyword goes in before the statement's first child, so <?= $x ?> ends up as
            // <?php echo $x ?> once the tag is swapped.
            echoStatement.addBefore(PhpPsiElementFactory.createFromText(tag.getProject(), PhpTokenTypes.kwECHO, "echo"),
                                    echoStatement.getFirstChild());
            tag.replace(openingTag);
          }
        });
    }
  }
}
