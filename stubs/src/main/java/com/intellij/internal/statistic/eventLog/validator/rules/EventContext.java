// Stand-in for the platform's EventContext: the event whose value a validation rule checks (its id and data).
package com.intellij.internal.statistic.eventLog.validator.rules;

import java.util.Map;

public final class EventContext {
  public final String eventId;
  public final Map<String, Object> eventData;

  public EventContext(String eventId, Map<String, Object> eventData) {
    this.eventId = eventId;
    this.eventData = eventData;
  }
}
