/*
 * Reports a project's enabled PHP framework integrations as statistics events in the
 * "php.frameworks" group. getMetrics walks the registered PhpFrameworkUsageProvider extensions and
 * keeps those whose isEnabled returns true for the project. For each one it builds a single
 * "integration.enabled" event from the provider's name plus any extra pairs the provider supplies.
 */
package com.jetbrains.php.frameworks;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnstableApiUsage")
public final class PhpFrameworkFeatureUsageCollector extends ProjectUsagesCollector {

  private static final EventLogGroup GROUP = new EventLogGroup("php.frameworks", 2);

  private static final StringEventField FRAMEWORK = EventFields.String("framework", List.of("Drupal", "Joomla", "WordPress"));

  /**
   * Each event carries the framework name and, through VersionByObject, a version field.
   */
  private static final VarargEventId INTEGRATION_ENABLED = GROUP.registerVarargEvent("integration.enabled", FRAMEWORK,
                                                                                     EventFields.VersionByObject);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @Override
  public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Default and disposed projects are skipped before any provider is consulted, so they report
    // an empty set.
    if (project.isDefault() || project.isDisposed()) {
      return Collections.emptySet();
    }

    Set<MetricEvent> result = new HashSet<>();
    for (PhpFrameworkUsageProvider frameworkUsageProvider : PhpFrameworkUsageProvider.EP_NAME.getExtensionList()) {
      if (frameworkUsageProvider.isEnabled(project)) {
        List<EventPair<?>> data = new ArrayList<>();
        // The framework name goes first and is always present; the provider-specific pairs from
        // registerData follow it in the same event.
        data.add(FRAMEWORK.with(frameworkUsageProvider.getName()));
        data.addAll(frameworkUsageProvider.registerData(project));
        result.add(INTEGRATION_ENABLED.metric(data));
      }
    }
    return result;
  }
}
