// Stand-in for the platform's BooleanEventField: a yes/no field of a logged event, by its name.
package com.intellij.internal.statistic.eventLog.events;

public class BooleanEventField extends PrimitiveEventField<Boolean> {
  public BooleanEventField(String name) {
    super(name);
  }
}
