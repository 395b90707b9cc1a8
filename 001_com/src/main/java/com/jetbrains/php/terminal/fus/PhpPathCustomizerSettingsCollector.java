/*
 * Reports, per project, whether the interpreter PATH customization flag is on. It sends this as a
 * single boolean metric in the php.terminal.customizer usage group, read directly from the
 * customizer's settings service.
 */
package com.jetbrains.php.terminal.fus;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.terminal.PhpLocalTerminalCustomizer;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpPathCustomizerSettingsCollector extends ProjectUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.terminal.customizer", 1);

  private static final EventId1<Boolean> IS_PATH_CUSTOMIZATION_ENABLED =
    GROUP.registerEvent("php.path.customization.enabled", EventFields.Enabled);

  @Override
  protected @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Produces one event per collection carrying the current flag value; a project with nothing
    // saved reports the default, true.
    return Set.of(IS_PATH_CUSTOMIZATION_ENABLED.metric(PhpLocalTerminalCustomizer.PhpTerminalSettings.getInstance(project).isInterpreterAdded()));
  }

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
