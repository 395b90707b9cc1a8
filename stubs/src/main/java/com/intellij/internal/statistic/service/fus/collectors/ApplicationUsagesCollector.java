// Stand-in for the platform's ApplicationUsagesCollector: the registered owner of a group of statistics that describe
// the IDE's own state (not a project's); the statistics run asks it for the metrics.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;

import java.util.Set;

public abstract class ApplicationUsagesCollector {
  public abstract EventLogGroup getGroup();

  public Set<MetricEvent> getMetrics() {
    return Set.of();
  }
}
