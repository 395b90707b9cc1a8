// Stand-in for the platform's NameUtil: splits an identifier into its words ("getHTTPResponse_code" gives get, HTTP, Response, code).
package com.intellij.psi.codeStyle;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
  private NameUtil() {
  }

  public static String[] nameToWords(String name) {
    List<String> words = new ArrayList<>();
    int start = 0;
    for (int i = 1; i <= name.length(); i++) {
      boolean boundary = i == name.length() || !Character.isLetterOrDigit(name.charAt(i)) || !Character.isLetterOrDigit(name.charAt(i - 1))
                         || Character.isUpperCase(name.charAt(i)) && (Character.isLowerCase(name.charAt(i - 1))
                                                                      || i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1)))
                         || Character.isDigit(name.charAt(i)) != Character.isDigit(name.charAt(i - 1));
      if (boundary) {
        String word = name.substring(start, i);
        // Runs of other characters, such as underscores, are dropped here, unlike the platform,
        // which keeps them as words.
        if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) words.add(word);
        start = i;
      }
    }
    return words.toArray(new String[0]);
  }
}
