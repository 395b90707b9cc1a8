// Stand-in for the platform's EventFields: makes the named fields of statistics events.
package com.intellij.internal.statistic.eventLog.events;

public final class EventFields {
  private EventFields() {
  }

  public static EventField<String> StringValidatedByRegexpReference(String name, String regexpRef) {
    return new EventField<>() {
      @Override
      public String toString() {
        return name;
      }
    };
  }
}
