// Stand-in for the platform's IntEventField: a whole-number field of a logged event, by its name.
package com.intellij.internal.statistic.eventLog.events;

public class IntEventField extends PrimitiveEventField<Integer> {
  public IntEventField(String name) {
    super(name);
  }
}
