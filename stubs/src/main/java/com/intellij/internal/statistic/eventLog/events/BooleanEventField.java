// Stand-in for the platform's BooleanEventField: a yes/no field of a logged event, by its name.
package com.intellij.internal.statistic.eventLog.events;

public class BooleanEventField extends EventField<Boolean> {
  private final String myName;

  public BooleanEventField(String name) {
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
