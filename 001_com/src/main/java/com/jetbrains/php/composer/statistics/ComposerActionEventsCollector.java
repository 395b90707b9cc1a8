/*
 * Defines the usage-statistics event group for Composer actions and registers its single event,
 * actionInvoked, which carries the action place and a Composer action; the collector hands this
 * group to the platform's counter-based statistics framework.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EnumEventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

public final class ComposerActionEventsCollector extends CounterUsagesCollector {
  static final EventLogGroup GROUP = new EventLogGroup("php.composer.events", 3);
  /**
   * Each Action is logged by its getText value rather than its constant name, so INSTALL is
   * recorded as "install".
   */
  static final EnumEventField<ComposerActionStatistics.Action> ACTION = EventFields
    .Enum("action", ComposerActionStatistics.Action.class, ComposerActionStatistics.Action::getText);
  static final EventId2<String, ComposerActionStatistics.Action> ACTION_INVOKED =
    GROUP.registerEvent("actionInvoked", EventFields.ActionPlace, ACTION);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
