/*
 * Reports usage statistics for PHP constructor renames: two counter events are registered once in
 * a static event group, and each trigger method logs one occurrence of its event for the given
 * project. getGroup returns that group so the statistics framework can find these events.
 */
package com.jetbrains.php.refactoring.rename.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class PhpConstructorRenameUsageCollector extends CounterUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.rename.constructor", 2);
  private static final EventId RENAME_TO_CONSTRUCT = GROUP.registerEvent("rename.to.construct");
  private static final EventId RENAME_CLASS = GROUP.registerEvent("rename.class");

  public static void triggerRenameToConstructor(@NotNull Project project) {
    RENAME_TO_CONSTRUCT.log(project);
  }

  public static void triggerRenameClass(@NotNull Project project) {
    RENAME_CLASS.log(project);
  }

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
