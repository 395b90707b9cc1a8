// Stand-in for the platform's TextRangeUtil: orders text ranges by start, then end.
package com.intellij.util.text;

import com.intellij.openapi.util.TextRange;

import java.util.Comparator;

public final class TextRangeUtil {
  public static final Comparator<TextRange> RANGE_COMPARATOR =
    Comparator.comparingInt(TextRange::getStartOffset).thenComparingInt(TextRange::getEndOffset);

  private TextRangeUtil() {
  }
}
