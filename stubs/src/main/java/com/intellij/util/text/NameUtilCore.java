// Stand-in for the platform's NameUtilCore: splits an identifier into its words.
package com.intellij.util.text;

import java.util.ArrayList;
import java.util.List;

public final class NameUtilCore {
  private NameUtilCore() {
  }

  /**
   * The words of a name: a word starts at an upper-case letter after a lower-case one or a digit, at the last upper-case
   * letter of a run followed by a lower-case one, at a digit run, and after any character that is no letter or digit
   * (which belongs to no word): "mapX" gives map, X; "HTMLParser2" gives HTML, Parser, 2; "first_name" gives first, name.
   */
  public static String[] splitNameIntoWords(String name) {
    List<String> words = new ArrayList<>();
    int start = -1;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        if (start >= 0) words.add(name.substring(start, i));
        start = -1;
        continue;
      }
      if (start >= 0 && i > start && isWordStart(name, i)) {
        words.add(name.substring(start, i));
        start = i;
      }
      if (start < 0) start = i;
    }
    if (start >= 0) words.add(name.substring(start));
    return words.toArray(String[]::new);
  }

  private static boolean isWordStart(String name, int i) {
    char prev = name.charAt(i - 1);
    char c = name.charAt(i);
    if (Character.isDigit(c) != Character.isDigit(prev)) return true;
    if (Character.isUpperCase(c) && Character.isLowerCase(prev)) return true;
    return Character.isUpperCase(c) && Character.isUpperCase(prev) && i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
  }
}
