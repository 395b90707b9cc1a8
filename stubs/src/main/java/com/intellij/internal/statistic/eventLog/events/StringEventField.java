// Stand-in for the platform's StringEventField: a text field of a logged event, with the rule its values must meet.
package com.intellij.internal.statistic.eventLog.events;

import java.util.List;

public abstract class StringEventField extends EventField<String> {
  private final String myName;

  protected StringEventField(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }

  /** The values (or value patterns) the field may take. */
  public abstract List<String> getValidationRule();
}
