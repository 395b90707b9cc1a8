// Stand-in for the platform's StringEventField: a text field of a logged event, with the rule its values must meet.
package com.intellij.internal.statistic.eventLog.events;

import java.util.List;

public abstract class StringEventField extends PrimitiveEventField<String> {
  protected StringEventField(String name) {
    super(name);
  }

  /** The values (or value patterns) the field may take. */
  public abstract List<String> getValidationRule();
}
