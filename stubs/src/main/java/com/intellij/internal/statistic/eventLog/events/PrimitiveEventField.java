// Stand-in for the platform's PrimitiveEventField: a field of a logged event that holds one plain value, by its name.
package com.intellij.internal.statistic.eventLog.events;

public abstract class PrimitiveEventField<T> extends EventField<T> {
  private final String myName;

  protected PrimitiveEventField(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
