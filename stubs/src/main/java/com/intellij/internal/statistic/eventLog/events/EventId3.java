// Stand-in for the platform's statistics event id with three fields. No statistics service is rebuilt: a logged event
// goes to the IDE log at debug level.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public final class EventId3<T1, T2, T3> {
  private static final Logger LOG = Logger.getInstance(EventId3.class);
  private final String myId;

  public EventId3(String id) {
    myId = id;
  }

  /** Logs an event that belongs to no project. */
  public void log(T1 value1, T2 value2, T3 value3) {
    log(null, value1, value2, value3);
  }

  public void log(Project project, T1 value1, T2 value2, T3 value3) {
    LOG.debug("statistics event " + myId + " " + value1 + " " + value2 + " " + value3);
  }
}
