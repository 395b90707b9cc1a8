/*
 * Flags echo statements that directly follow a full "<?php" opening tag (whitespace ignored) and
 * offers a fix that rewrites them with the short "<?=" echo tag. The visitor works once per file:
 * it asks PhpShortOpenTagInspection.collectOpenTagsByCondition for the elements accepted by
 * isOpenEchoTag and registers one problem for each. The fix does not limit itself to the reported
 * element. It collects the matches in the containing file again with the same predicate and
 * converts each one, so a single application rewrites every occurrence in the file.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpEchoOpenTagInspection extends PhpInspection {

  /**
   * One stateless fix instance is shared by every problem this inspection registers.
   */
  private static final LocalQuickFix QUICK_FIX = new PhpConvertToShortEchoTagQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        // The predicate accepts only echo statements, so the highlighted range is the echo
        // statement and not the opening tag in front of it.
        PhpShortOpenTagInspection.collectOpenTagsByCondition(phpFile, PhpEchoOpenTagInspection::isOpenEchoTag)
          .forEach(element ->
                     holder.registerProblem(
                       element,
                       PhpBundle.message("inspection.php.open.echo.tag.inspection.display.name"),
                       QUICK_FIX
                     )
          );
      }
    };
  }

  private static boolean isOpenEchoTag(PsiElement element) {
    if (element instanceof PhpEchoStatement) {
      // Whitespace is skipped, so "<?php\n  echo $x;" still pairs the echo with its tag.
      PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
      // Only the exact text "<?php" qualifies; an opening-tag token with any other text is not
      // reported.
      return PhpPsiUtil.isOfType(prev, PhpTokenTypes.PHP_OPENING_TAG) && prev.textMatches("<?php");
    }
    return false;
  }

  private static class PhpConvertToShortEchoTagQuickFix implements LocalQuickFix {

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("replace.all.occurrences.with.short.php.echo");
    }


    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
      // Created once before the loop and passed to each replace call; the factory parses "?> <?="
      // and returns its PHP_ECHO_OPENING_TAG element.
      final PsiElement shortEchoTag =
        PhpPsiElementFactory.createFromText(project, PhpTokenTypes.PHP_ECHO_OPENING_TAG, "?> <?=");
      PhpShortOpenTagInspection.collectOpenTagsByCondition(problemDescriptor.getPsiElement().getContainingFile(),
                                                           PhpEchoOpenTagInspection::isOpenEchoTag).forEach(
        phpOpeningTag -> {
          // phpOpenTag is the "<?php" token the predicate checked, and echo is the statement's
          // first child (the echo keyword); both are captured before anything is deleted.
          PsiElement phpOpenTag = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(phpOpeningTag, true);
          PsiElement echo = phpOpeningTag.getFirstChild();
          if (phpOpenTag == null || echo == null) {
            return;
          }
          PsiElement betweenPhpTagEcho = phpOpenTag.getNextSibling();
          // Drops a line break between "<?php" and "echo", so "<?php\necho $x;" ends up as "<?=
          // $x;" on one line.
          if (betweenPhpTagEcho instanceof PsiWhiteSpace && StringUtil.containsLineBreak(betweenPhpTagEcho.getText())) {
            betweenPhpTagEcho.delete();
          }

          // When "?>" follows the statement, the trailing semicolon is dropped, since "<?= $x ?>"
          // needs none: "<?php echo $x; ?>" becomes "<?= $x ?>".
          if (PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(phpOpeningTag, true), PhpTokenTypes.PHP_CLOSING_TAG)) {
            PsiElement semicolon = phpOpeningTag.getLastChild();
            if (PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON)) {
              semicolon.delete();
            }
            PsiElement whiteSpace = phpOpeningTag.getNextSibling();
            // A line break between the statement and "?>" is removed too, keeping the whole
            // short-tag construct on one line.
            if (whiteSpace instanceof PsiWhiteSpace && StringUtil.containsLineBreak(whiteSpace.getText())) {
              whiteSpace.delete();
            }
          }
          // The tag is swapped first and the keyword removed second; both use references taken
          // earlier, so the order of these edits does not change what they point at.
          phpOpenTag.replace(shortEchoTag);
          echo.delete();
        }
      );
    }
  }
}
