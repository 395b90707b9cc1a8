/*
 * Extends editor selection inside a PHP switch. After the standard ranges for a case, it adds a
 * range that also covers preceding cases that have no body of their own.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.editorActions.wordSelection.AbstractWordSelectioner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDuplicateSwitchCaseBodyInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpCase;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpSwitchExtendWordSelectionHandler extends AbstractWordSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof PhpCase;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e,
                                @NotNull CharSequence editorText,
                                int cursorOffset,
                                @NotNull Editor editor) {
    final List<TextRange> ranges = super.select(e, editorText, cursorOffset, editor);

    if (ranges == null) {
      return null;
    }

    final TextRange selectionRange =
      TextRange.create(editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd());

    if (e instanceof PhpCase) {
      PhpCase phpCase = (PhpCase)e;

      // walk back over preceding cases that have no body of their own
      while (selectionRange.contains(phpCase.getTextRange())) {
        // The loop keeps stepping back only while the current case lies inside the selection, so
        // it can pass one case beyond it. Example: with an empty 'case 1:' and a selected 'case
        // 2:', phpCase moves to case 1, which is not yet selected, and the loop stops.
        PhpCase prevCase = ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(phpCase, true), PhpCase.class);
        if (prevCase != null && PhpDuplicateSwitchCaseBodyInspection.getBody(prevCase) == null) {
          phpCase = prevCase;
          continue;
        }
        break;
      }

      if (phpCase != e) {
        // The added range runs from the earliest case reached to the end of the original case,
        // widened to whole lines.
        ranges.addAll(expandToWholeLinesWithBlanks(editorText,
                                                   TextRange
                                                     .create(phpCase.getTextRange().getStartOffset(), e.getTextRange().getEndOffset())));
      }
    }

    return ranges;
  }
}
