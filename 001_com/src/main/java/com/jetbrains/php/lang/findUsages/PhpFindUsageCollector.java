/*
 * Logs a feature-usage counter event in the "php.find.usages" group that records whether the base
 * method was chosen as the default method target. Callers pass the project and that boolean to
 * logEventIntoStatistic. getGroup returns the same group the event was registered in.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class PhpFindUsageCollector extends CounterUsagesCollector {

  /**
   * The second argument is the version number of the event group.
   */
  static final EventLogGroup GROUP = new EventLogGroup("php.find.usages", 2);
  static final EventField<Boolean> BASE_METHOD = EventFields.Boolean("base_method");
  /**
   * The event carries a single boolean field, base_method, which receives the value passed to
   * logEventIntoStatistic.
   */
  static final EventId1<Boolean> SELECT_DEFAULT_METHOD = GROUP.registerEvent("select.default.method.target", BASE_METHOD);

  public static void logEventIntoStatistic(@NotNull Project project, boolean baseMethod) {
    SELECT_DEFAULT_METHOD.log(project, baseMethod);
  }

  public EventLogGroup getGroup() {
    return GROUP;
  }
}
