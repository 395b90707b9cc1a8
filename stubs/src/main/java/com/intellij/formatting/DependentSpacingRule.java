// Stand-in for the platform's DependentSpacingRule: when a dependent spacing adds its line feed — when the text of its
// dependency range has line feeds, or when it has none.
package com.intellij.formatting;

public class DependentSpacingRule {
  public enum Trigger {
    HAS_LINE_FEEDS, DOES_NOT_HAVE_LINE_FEEDS
  }

  public static final DependentSpacingRule DEFAULT = new DependentSpacingRule(Trigger.HAS_LINE_FEEDS);

  private final Trigger myTrigger;

  public DependentSpacingRule(Trigger trigger) {
    myTrigger = trigger;
  }

  public Trigger getTrigger() {
    return myTrigger;
  }

  /** Whether the line feed is added, given whether the dependency's text has line feeds. */
  public boolean isLineFeedAdded(boolean dependencyHasLineFeeds) {
    return myTrigger == Trigger.HAS_LINE_FEEDS ? dependencyHasLineFeeds : !dependencyHasLineFeeds;
  }
}
