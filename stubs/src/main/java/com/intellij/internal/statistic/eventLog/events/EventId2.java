// Stand-in for the platform's statistics event id with two fields. No statistics service is rebuilt: a logged event
// goes to the IDE log at debug level.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public final class EventId2<T1, T2> {
  private static final Logger LOG = Logger.getInstance(EventId2.class);
  private final String myId;

  public EventId2(String id) {
    myId = id;
  }

  /** The values as a project-state metric of this event. */
  public com.intellij.internal.statistic.beans.MetricEvent metric(T1 value1, T2 value2) {
    return new com.intellij.internal.statistic.beans.MetricEvent(myId, java.util.List.of(value1, value2));
  }

  /** Logs an event that belongs to no project. */
  public void log(T1 value1, T2 value2) {
    log(null, value1, value2);
  }

  public void log(Project project, T1 value1, T2 value2) {
    LOG.debug("statistics event " + myId + " " + value1 + " " + value2);
  }
}
