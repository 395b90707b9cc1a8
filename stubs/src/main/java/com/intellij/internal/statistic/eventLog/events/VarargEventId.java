// Stand-in for the platform's statistics event id with any number of fields. No statistics service is rebuilt:
// a logged event goes to the IDE log at debug level.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.List;

public final class VarargEventId {
  private static final Logger LOG = Logger.getInstance(VarargEventId.class);
  private final String myId;

  public VarargEventId(String id) {
    myId = id;
  }

  /** The fields' values as a project-state metric of this event. */
  public com.intellij.internal.statistic.beans.MetricEvent metric(EventPair<?>... pairs) {
    return metric(List.of(pairs));
  }

  public com.intellij.internal.statistic.beans.MetricEvent metric(List<? extends EventPair<?>> pairs) {
    return new com.intellij.internal.statistic.beans.MetricEvent(myId, List.copyOf(pairs));
  }

  /**
   * The project is ignored here; the platform logs the event for it.
   */
  public void log(Project project, EventPair<?>... pairs) {
    log(List.of(pairs));
  }

  public void log(Project project, List<? extends EventPair<?>> pairs) {
    log(pairs);
  }

  public void log(List<?> fields) {
    LOG.debug("statistics event " + myId + " " + fields);
  }
}
