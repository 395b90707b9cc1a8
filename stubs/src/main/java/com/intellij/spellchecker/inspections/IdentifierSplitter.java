// Stand-in for the platform's IdentifierSplitter: the words of an identifier, cut at underscores, digits and other
// non-letters and at each capital that starts a word ("getUserName" -> get, User, Name; "parseHTMLText" -> parse, HTML,
// Text).
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;

import java.util.function.Consumer;

public class IdentifierSplitter implements Splitter {
  private static final IdentifierSplitter INSTANCE = new IdentifierSplitter();

  public static IdentifierSplitter getInstance() {
    return INSTANCE;
  }

  @Override
  public void split(String text, TextRange range, Consumer<TextRange> consumer) {
    int end = Math.min(range.getEndOffset(), text.length());
    int i = range.getStartOffset();
    while (i < end) {
      if (!Character.isLetter(text.charAt(i))) {
        i++;
        continue;
      }
      int start = i++;
      while (i < end && Character.isLetter(text.charAt(i))) {
        char c = text.charAt(i);
        boolean hump = Character.isUpperCase(c) &&
                       (Character.isLowerCase(text.charAt(i - 1)) ||
                        i + 1 < end && Character.isLowerCase(text.charAt(i + 1)) && Character.isUpperCase(text.charAt(i - 1)));
        if (hump) {
          consumer.accept(new TextRange(start, i));
          start = i;
        }
        i++;
      }
      consumer.accept(new TextRange(start, i));
    }
  }
}
