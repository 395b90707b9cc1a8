// Stand-in for the platform's statistics event id without fields. No statistics service is rebuilt: a logged event goes to the IDE log
// at debug level.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public final class EventId {
  private static final Logger LOG = Logger.getInstance(EventId.class);
  private final String myId;

  public EventId(String id) {
    myId = id;
  }

  /** This event as a project-state metric (it carries no data). */
  public com.intellij.internal.statistic.beans.MetricEvent metric() {
    return new com.intellij.internal.statistic.beans.MetricEvent(myId, null);
  }

  public void log() {
    log(null);
  }

  public void log(Project project) {
    LOG.debug("statistics event " + myId);
  }
}
