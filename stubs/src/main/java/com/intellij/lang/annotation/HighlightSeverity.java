// Stand-in for the platform's HighlightSeverity: a named level of a problem, ordered by its value.
package com.intellij.lang.annotation;

/**
 * Equality here is identity, since equals is not overridden, unlike the platform's
 * HighlightSeverity, which treats two severities with the same name and value as equal.
 */
public class HighlightSeverity implements Comparable<HighlightSeverity> {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
  public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
  public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);
  public static final HighlightSeverity[] DEFAULT_SEVERITIES = {INFORMATION, WEAK_WARNING, WARNING, ERROR};

  public final String myName;
  public final int myVal;

  public HighlightSeverity(String name, int val) {
    myName = name;
    myVal = val;
  }

  public String getName() {
    return myName;
  }

  /** The name for display, each word capitalized ("Weak Warning"). */
  public String getDisplayCapitalizedName() {
    StringBuilder result = new StringBuilder();
    for (String word : myName.toLowerCase(java.util.Locale.ROOT).split(" ")) {
      if (result.length() > 0) result.append(' ');
      if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return result.toString();
  }

  @Override
  public int compareTo(HighlightSeverity severity) {
    return Integer.compare(myVal, severity.myVal);
  }

  @Override
  public String toString() {
    return myName;
  }
}
