/*
 * Declares the usage-statistics events for the extract-method selector: version 1 of the group
 * "php.extract.method.selector" has a "selector.shown" event and an "element.selected" event that
 * carries the chosen element's integer position and whether it is a statement. getGroup hands the
 * group to the counter collector framework.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

public final class PhpExtractMethodSelectorLogger extends CounterUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.extract.method.selector", 1);
  private static final EventField<Integer> SELECTED_ELEMENT_POSITION = EventFields.Int("position");
  private static final EventField<Boolean> IS_STATEMENT = EventFields.Boolean("statement");

  static final EventId SELECTOR_SHOWN = GROUP.registerEvent("selector.shown");
  /**
   * Package-private so that code in this package can log the selection with its position and
   * statement values.
   */
  static final EventId2<Integer, Boolean> ELEMENT_SELECTED = GROUP.registerEvent("element.selected", SELECTED_ELEMENT_POSITION, IS_STATEMENT);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
