/*
 * Adds a boolean field, isIncludeChildMethods, to the "options" event of the platform's
 * find-usages statistics group, so that event can also record the PHP child-methods choice.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesStatisticsCollector;
import com.intellij.internal.statistic.eventLog.events.BooleanEventField;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.service.fus.collectors.FeatureUsageCollectorExtension;

import java.util.Collections;
import java.util.List;

public final class PhpFindUsagesChildMethodExtensions implements FeatureUsageCollectorExtension {
  public static final BooleanEventField INCLUDE_CHILD_METHODS = EventFields.Boolean("isIncludeChildMethods");

  public String getGroupId() {
    // Returns the platform group's id, so the field extends that existing group instead of
    // defining a new one.
    return FindUsagesStatisticsCollector.GROUP.getId();
  }

  public String getEventId() {
    return "options";
  }

  public List<EventField> getExtensionFields() {
    // Adds exactly one field to the event.
    return Collections.singletonList(INCLUDE_CHILD_METHODS);
  }
}
