/*
 * Records usage-statistics events when the PHP language level is changed automatically and when
 * such a change is reverted. One event log group holds both events. Each event carries two version
 * strings, checked against the validation rule referenced as "version". The static trigger methods
 * log these events for a project. getGroup exposes the group to the statistics framework.
 */
package com.jetbrains.php;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpLanguageLevel;

public final class PhpLanguageLevelChangeUsageCollector extends CounterUsagesCollector {

  /**
   * The second argument is the group's version number.
   */
  final static EventLogGroup GROUP = new EventLogGroup("php.code.analysis", 3);
  final static EventField<String> OLD_LEVEL = EventFields.StringValidatedByRegexpReference("old_level", "version");
  final static EventField<String> NEW_LEVEL = EventFields.StringValidatedByRegexpReference("new_level", "version");

  /**
   * The field order (old, new) fixes the order of the string arguments passed to log in
   * triggerLanguageLevelChanged.
   */
  final static EventId2<String, String> LEVEL_CHANGED = GROUP.registerEvent("level_automatically_changed",
                                                                      OLD_LEVEL,
                                                                      NEW_LEVEL);

  final static EventField<String> REVERT_FROM_LEVEL = EventFields.StringValidatedByRegexpReference("revert_from_level", "version");
  final static EventField<String> REVERT_TO_LEVEL = EventFields.StringValidatedByRegexpReference("revert_to_level", "version");

  final static EventId2<String, String> LEVEL_REVERTED =
    GROUP.registerEvent("level_automatic_change_reverted",
                        REVERT_FROM_LEVEL,
                        REVERT_TO_LEVEL);


  /**
   * Neither level may be null, because getVersionString is called on each before logging.
   */
  public static void triggerLanguageLevelChanged(Project project, PhpLanguageLevel oldLevel, PhpLanguageLevel newLevel) {
    LEVEL_CHANGED.log(project, oldLevel.getVersionString(), newLevel.getVersionString());
  }

  /**
   * Logs the revert event with the from-level first and the to-level second, matching the field
   * order registered for LEVEL_REVERTED.
   */
  public static void triggerLanguageLevelChangeReverted(Project project,
                                                        PhpLanguageLevel revertFromLevel, PhpLanguageLevel revertToLevel) {
    LEVEL_REVERTED.log(project, revertFromLevel.getVersionString(), revertToLevel.getVersionString());
  }

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
