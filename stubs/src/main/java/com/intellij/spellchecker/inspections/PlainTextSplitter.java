// Stand-in for the platform's PlainTextSplitter: the words of prose. Text is cut at white space; a piece that looks like
// a URL or a mail address is skipped, the others are cut into words as identifiers are.
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;

import java.util.function.Consumer;

public class PlainTextSplitter implements Splitter {
  private static final PlainTextSplitter INSTANCE = new PlainTextSplitter();

  public static PlainTextSplitter getInstance() {
    return INSTANCE;
  }

  @Override
  public void split(String text, TextRange range, Consumer<TextRange> consumer) {
    int end = Math.min(range.getEndOffset(), text.length());
    int i = range.getStartOffset();
    while (i < end) {
      if (Character.isWhitespace(text.charAt(i))) {
        i++;
        continue;
      }
      int start = i;
      while (i < end && !Character.isWhitespace(text.charAt(i))) i++;
      String piece = text.substring(start, i);
      if (piece.contains("://") || piece.indexOf('@') > 0) continue;
      IdentifierSplitter.getInstance().split(text, new TextRange(start, i), consumer);
    }
  }
}
