// Stand-in for the platform's HtmlUtil: which HTML tags are single (void elements, written without a closing tag).
package com.intellij.xml.util;

import java.util.Locale;
import java.util.Set;

public final class HtmlUtil {
  private static final Set<String> SINGLE_TAGS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link",
                                                        "meta", "param", "source", "track", "wbr");

  private HtmlUtil() {
  }

  public static boolean isSingleHtmlTag(String tagName, boolean caseSensitive) {
    return SINGLE_TAGS.contains(caseSensitive ? tagName : tagName.toLowerCase(Locale.ROOT));
  }
}
