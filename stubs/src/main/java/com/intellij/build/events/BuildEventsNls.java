// Stand-in for the platform's BuildEventsNls: marks the localizable texts of build events (no check here).
package com.intellij.build.events;

public final class BuildEventsNls {
  private BuildEventsNls() {
  }

  /** A build event's title. */
  public @interface Title {
  }
}
