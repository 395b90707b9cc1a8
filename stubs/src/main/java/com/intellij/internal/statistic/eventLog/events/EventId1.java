// Stand-in for the platform's statistics event id with one field. No statistics service is rebuilt: a logged event goes
// to the IDE log at debug level.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public final class EventId1<T> {
  private static final Logger LOG = Logger.getInstance(EventId1.class);
  private final String myId;

  public EventId1(String id) {
    myId = id;
  }

  /** The value as a project-state metric of this event. */
  public com.intellij.internal.statistic.beans.MetricEvent metric(T value) {
    return new com.intellij.internal.statistic.beans.MetricEvent(myId, value);
  }

  public void log(T value) {
    log(null, value);
  }

  public void log(Project project, T value) {
    LOG.debug("statistics event " + myId + " " + value);
  }
}
