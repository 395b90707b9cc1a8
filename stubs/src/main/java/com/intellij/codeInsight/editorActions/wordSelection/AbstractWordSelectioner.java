// Stand-in for the platform's AbstractWordSelectioner: the base selection of an element it can select, and the word
// (letters, digits and underscores) around the caret.
package com.intellij.codeInsight.editorActions.wordSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWordSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public List<TextRange> select(PsiElement e, CharSequence editorText, int cursorOffset, Editor editor) {
    List<TextRange> ranges = canSelect(e) ? super.select(e, editorText, cursorOffset, editor) : new ArrayList<>();
    int start = Math.min(cursorOffset, editorText.length());
    int end = start;
    while (start > 0 && isWordChar(editorText.charAt(start - 1))) start--;
    while (end < editorText.length() && isWordChar(editorText.charAt(end))) end++;
    if (start < end) ranges.add(new TextRange(start, end));
    return ranges;
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
