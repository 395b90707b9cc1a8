// Stand-in for the platform's StringListEventField: a field of a logged event that holds a list of texts, each meeting
// the rule the field names.
package com.intellij.internal.statistic.eventLog.events;

import java.util.List;

public class StringListEventField extends PrimitiveEventField<List<String>> {
  private final List<String> myValidationRule;

  public StringListEventField(String name, List<String> validationRule) {
    super(name);
    myValidationRule = validationRule;
  }

  public List<String> getValidationRule() {
    return myValidationRule;
  }
}
