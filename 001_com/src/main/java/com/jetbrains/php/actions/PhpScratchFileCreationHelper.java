/*
 * Sets up the text of a new PHP scratch file so that it starts in PHP mode. Text that already has
 * a PHP opening tag is kept as is. Text that fails as PHP right after an opening tag is left
 * unchanged, and the method returns false. Any other text gets an opening tag prepended, with the
 * caret placed just after it.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.scratch.ScratchFileCreationHelper;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpScratchFileCreationHelper extends ScratchFileCreationHelper {
  private static final String CARET_MARKER = "CARET_MARKER";
  private static final String OPEN_TAG_PART = "<?php\n";

  @Override
  public boolean prepareText(@NotNull Project project, @NotNull Context context, @NotNull DataContext dataContext) {
    if (containsOpenTag(parseHeader(project, context.language, context.text))) {
      return true;
    } else if (!startsWithHtml(project, context)) {
      // The marker survives reformatting, so its index gives the caret position inside the
      // formatted tag; if reformatting leaves "<?php\n" as is, caretOffset is 6 and the original
      // text starts exactly there.
      String text = reformat(project, context.language, OPEN_TAG_PART + CARET_MARKER);
      context.caretOffset = text.indexOf(CARET_MARKER);
      context.text = text.substring(0, context.caretOffset) + context.text;
      return true;
    }
    return false;
  }

  /**
   * Parses the text behind an opening tag; it counts as starting with HTML when the first error
   * element directly follows that tag, ignoring whitespace, meaning the very first token already
   * fails as PHP.
   */
  private static boolean startsWithHtml(Project project, Context context) {
    PsiFile file = parseHeader(project, context.language, OPEN_TAG_PART + context.text);
    PsiErrorElement error = SyntaxTraverser.psiTraverser(file).traverse().filter(PsiErrorElement.class).first();

    return error != null && PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(error, true), PhpTokenTypes.PHP_OPENING_TAG);
  }

  private static boolean containsOpenTag(@Nullable PsiFile file) {
    return SyntaxTraverser.psiTraverser()
      .withRoot(file)
      .traverse()
      .filter(e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.tsPHP_OPENING_TAGS))
      .isNotEmpty();
  }
}
