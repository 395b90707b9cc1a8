/*
 * Reports to feature usage statistics which external formatter a project has selected. One event,
 * "type", in group "php.external.formatters" carries the formatter enum as its "value" field.
 * getMetrics reads the project's formatter configuration each time statistics are collected.
 */
package com.jetbrains.php.tools.quality.fus;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration;
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration.ExternalFormatter;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ExternalFormatterSettingsCollector extends ProjectUsagesCollector {
  /**
   * The group id and its version together identify the schema on the statistics side.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.external.formatters", 2);

  private static final EventId1<ExternalFormatter> EXTERNAL_FORMATTER_EVENT_ID_1 =
    GROUP.registerEvent("type", EventFields.Enum("value", ExternalFormatter.class));

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @Override
  protected @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Exactly one metric per project, built from the formatter setting current at collection time.
    return Set.of(EXTERNAL_FORMATTER_EVENT_ID_1.metric(QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter()));
  }
}
