// Stand-in for the platform's HighlightManager: highlights ranges and occurrences in an editor (in its markup model)
// and removes them again.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.Collection;

public class HighlightManager {
  private static final int OCCURRENCE_LAYER = 6000;
  private static final HighlightManager INSTANCE = new HighlightManager();

  /**
   * Ignores the project and returns one shared instance, unlike the platform's per-project
   * service.
   */
  public static HighlightManager getInstance(Project project) {
    return INSTANCE;
  }

  public void addRangeHighlight(Editor editor, int startOffset, int endOffset, TextAttributesKey key, boolean hideByTextChange,
                                Collection<? super RangeHighlighter> highlighters) {
    // hideByTextChange is ignored, so highlights outlive edits, unlike the platform, which drops
    // them when the text changes.
    RangeHighlighter highlighter = editor.getMarkupModel().addRangeHighlighter(key, startOffset, endOffset, OCCURRENCE_LAYER, HighlighterTargetArea.EXACT_RANGE);
    if (highlighters != null) highlighters.add(highlighter);
  }

  public void addOccurrenceHighlight(Editor editor, int startOffset, int endOffset, TextAttributesKey key, int flags,
                                     Collection<? super RangeHighlighter> highlighters) {
    addRangeHighlight(editor, startOffset, endOffset, key, true, highlighters);
  }

  public void addOccurrenceHighlights(Editor editor, PsiElement[] elements, TextAttributesKey key, boolean hideByTextChange,
                                      Collection<? super RangeHighlighter> highlighters) {
    for (PsiElement element : elements) {
      addRangeHighlight(editor, element.getTextRange().getStartOffset(), element.getTextRange().getEndOffset(), key, hideByTextChange, highlighters);
    }
  }

  public boolean removeSegmentHighlighter(Editor editor, RangeHighlighter highlighter) {
    if (!highlighter.isValid()) return false;
    editor.getMarkupModel().removeHighlighter(highlighter);
    return true;
  }
}
