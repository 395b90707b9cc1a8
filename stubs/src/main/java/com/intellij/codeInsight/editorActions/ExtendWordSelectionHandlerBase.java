// Stand-in for the platform's ExtendWordSelectionHandlerBase: by default the element's range and, where the element
// fills its lines, those whole lines; with helpers to grow a range to whole lines.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtendWordSelectionHandlerBase implements ExtendWordSelectionHandler {
  @Override
  public abstract boolean canSelect(PsiElement e);

  @Override
  public List<TextRange> select(PsiElement e, CharSequence editorText, int cursorOffset, Editor editor) {
    TextRange range = e.getTextRange();
    List<TextRange> ranges = expandToWholeLine(editorText, range, true);
    if (ranges.size() == 1 && ranges.contains(range)) return new ArrayList<>();
    return ranges;
  }

  public static List<TextRange> expandToWholeLine(CharSequence text, TextRange range) {
    return expandToWholeLine(text, range, true);
  }

  /**
   * The range and, when only blanks stand between it and its line's start and end (symmetric), or either of them
   * (not symmetric), the range grown to those whole lines (with the last line break).
   */
  public static List<TextRange> expandToWholeLine(CharSequence text, TextRange range, boolean isSymmetric) {
    List<TextRange> result = new ArrayList<>();
    if (range == null) return result;
    result.add(range);
    int length = text.length();
    int start = range.getStartOffset();
    int end = range.getEndOffset();
    int before = start - 1;
    while (before >= 0 && (text.charAt(before) == ' ' || text.charAt(before) == '\t')) before--;
    if (end > start && text.charAt(end - 1) == '\n') end--;
    int after = end;
    while (after < length && (text.charAt(after) == ' ' || text.charAt(after) == '\t')) after++;
    boolean lineStart = before < 0 || text.charAt(before) == '\n';
    boolean lineEnd = after >= length || text.charAt(after) == '\n';
    if (isSymmetric ? lineStart && lineEnd : lineStart || lineEnd) {
      int newStart = lineStart ? before + 1 : start;
      int newEnd = lineEnd ? Math.min(after + 1, length) : range.getEndOffset();
      result.add(new TextRange(newStart, newEnd));
    }
    return result;
  }

  /** The range grown to whole lines, and then also over the blank lines right around them. */
  public static List<TextRange> expandToWholeLinesWithBlanks(CharSequence text, TextRange range) {
    List<TextRange> result = new ArrayList<>();
    int length = text.length();
    int start = range.getStartOffset();
    while (start > 0 && text.charAt(start - 1) != '\n') start--;
    int end = range.getEndOffset();
    if (end == range.getStartOffset() || text.charAt(end - 1) != '\n') {
      while (end < length && text.charAt(end) != '\n') end++;
      if (end < length) end++;
    }
    TextRange lines = new TextRange(start, end);
    result.add(lines);
    int blankStart = start;
    while (blankStart > 0) {
      int lineBegin = blankStart - 1;
      while (lineBegin > 0 && text.charAt(lineBegin - 1) != '\n') lineBegin--;
      if (!text.subSequence(lineBegin, blankStart).toString().isBlank()) break;
      blankStart = lineBegin;
    }
    int blankEnd = end;
    while (blankEnd < length) {
      int lineEnd = blankEnd;
      while (lineEnd < length && text.charAt(lineEnd) != '\n') lineEnd++;
      if (!text.subSequence(blankEnd, lineEnd).toString().isBlank()) break;
      blankEnd = Math.min(lineEnd + 1, length);
    }
    if (blankStart != start || blankEnd != end) result.add(new TextRange(blankStart, blankEnd));
    return result;
  }
}
