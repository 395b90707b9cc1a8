// Stand-in for the platform's ProjectUsagesCollector: the registered owner of a group of statistics that describe a
// project's state; the statistics run asks it for the project's metrics.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.Set;

public abstract class ProjectUsagesCollector {
  public abstract EventLogGroup getGroup();

  /** Whether the metrics are read under read access (the statistics run takes it; here PSI is read freely). */
  protected boolean requiresReadAccess() {
    return false;
  }

  /** Whether the metrics wait for indexing to end (the indexes here are complete on first use). */
  protected boolean requiresSmartMode() {
    return false;
  }

  protected Set<MetricEvent> getMetrics(Project project) {
    return Set.of();
  }

  /** What the statistics run collects for the project. */
  public Set<MetricEvent> getMetrics(Project project, ProgressIndicator indicator) {
    return getMetrics(project);
  }
}
