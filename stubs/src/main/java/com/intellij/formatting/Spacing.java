// Stand-in for the platform's Spacing: the whitespace allowed between two blocks — spaces within a line, line feeds,
// whether existing line breaks and blank lines stay, or read-only (left as it is).
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

public class Spacing {
  private static final Spacing READ_ONLY = new Spacing(0, 0, 0, true, 0, null, true, false);

  private final int myMinSpaces;
  private final int myMaxSpaces;
  private final int myMinLineFeeds;
  private final boolean myKeepLineBreaks;
  private final int myKeepBlankLines;
  private final TextRange myDependency;
  private final boolean myReadOnly;
  private final boolean mySafe;
  private DependentSpacingRule myDependentRule = DependentSpacingRule.DEFAULT;
  private java.util.List<TextRange> myDependencies;

  protected Spacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines,
                    TextRange dependency, boolean readOnly, boolean safe) {
    myMinSpaces = minSpaces;
    myMaxSpaces = Math.max(minSpaces, maxSpaces);
    myMinLineFeeds = minLineFeeds;
    myKeepLineBreaks = keepLineBreaks;
    myKeepBlankLines = keepBlankLines;
    myDependency = dependency;
    myReadOnly = readOnly;
    mySafe = safe;
  }

  public static Spacing createSpacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines) {
    return new Spacing(minSpaces, maxSpaces, minLineFeeds, keepLineBreaks, keepBlankLines, null, false, false);
  }

  /** Line feeds at least minLineFeeds, and at least one when the text of the dependency range spans several lines. */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, TextRange dependencyRange, boolean keepLineBreaks,
                                                 int keepBlankLines) {
    return new Spacing(minSpaces, maxSpaces, 0, keepLineBreaks, keepBlankLines, dependencyRange, false, false);
  }

  /** A dependent spacing whose line feed the rule adds (given whether the dependency range's text has line feeds). */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, TextRange dependencyRange, boolean keepLineBreaks,
                                                 int keepBlankLines, DependentSpacingRule rule) {
    Spacing spacing = createDependentLFSpacing(minSpaces, maxSpaces, dependencyRange, keepLineBreaks, keepBlankLines);
    spacing.myDependentRule = rule;
    return spacing;
  }

  /** Line feeds at least minLineFeeds, and at least one when the text of one of the dependency ranges spans several lines. */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, java.util.List<TextRange> dependencyRanges,
                                                 boolean keepLineBreaks, int keepBlankLines) {
    Spacing spacing = createDependentLFSpacing(minSpaces, maxSpaces, dependencyRanges.isEmpty() ? null : dependencyRanges.get(0),
                                               keepLineBreaks, keepBlankLines);
    spacing.myDependencies = java.util.List.copyOf(dependencyRanges);
    return spacing;
  }

  /** The ranges whose line feeds this spacing depends on (none: it depends on none). */
  public java.util.List<TextRange> getDependencies() {
    return myDependencies != null ? myDependencies : myDependency != null ? java.util.List.of(myDependency) : java.util.List.of();
  }

  public DependentSpacingRule getDependentRule() {
    return myDependentRule;
  }

  /** Whitespace that is only changed where that keeps the code meaning the same. */
  public static Spacing createSafeSpacing(boolean keepLineBreaks, int keepBlankLines) {
    return new Spacing(0, Integer.MAX_VALUE, 0, keepLineBreaks, keepBlankLines, null, false, true);
  }

  public static Spacing getReadOnlySpacing() {
    return READ_ONLY;
  }

  public int getMinSpaces() {
    return myMinSpaces;
  }

  public int getMaxSpaces() {
    return myMaxSpaces;
  }

  public int getMinLineFeeds() {
    return myMinLineFeeds;
  }

  public boolean shouldKeepLineFeeds() {
    return myKeepLineBreaks;
  }

  public int getKeepBlankLines() {
    return myKeepBlankLines;
  }

  public TextRange getDependency() {
    return myDependency;
  }

  public boolean isReadOnly() {
    return myReadOnly;
  }

  public boolean isSafe() {
    return mySafe;
  }

  @Override
  public String toString() {
    return myReadOnly ? "Spacing(read-only)"
                      : "Spacing(" + myMinSpaces + ".." + myMaxSpaces + ", lf " + myMinLineFeeds + ", keep " + myKeepLineBreaks + "/" +
                        myKeepBlankLines + ")";
  }
}
