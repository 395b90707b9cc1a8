/*
 * Declares the usage-statistics group for the Extract Class dialog. The group registers a single
 * event, dialog.closed, which carries whether the refactoring ran, whether the user invoked it
 * explicitly, member counts and the accessor-generation flag.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

public final class PhpExtractClassDialogOptionsLogger extends CounterUsagesCollector {
  /**
   * The second argument is the group's schema version and is passed along with the group's events.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.extract.class.options", 3);
  /**
   * The event fields are package-private so other classes in this package can fill them when they
   * log DIALOG_CLOSED.
   */
  static final EventField<Integer> NUMBER_OF_MEMBERS = EventFields.Int("number_of_members");
  static final EventField<Integer> NUMBER_OF_PRESELECTED_MEMBERS = EventFields.Int("number_of_preselected_members");
  static final EventField<Integer> NUMBER_OF_SELECTED_MEMBERS = EventFields.Int("number_of_selected_members");
  static final EventField<Boolean> GENERATE_ACCESSORS = EventFields.Boolean("generate_accessors");
  static final EventField<Boolean> REFACTORING_APPLIED = EventFields.Boolean("refactoring_applied");
  static final EventField<Boolean> INVOKED_EXPLICITLY = EventFields.Boolean("invoked_explicitly");
  /**
   * Only fields listed here can be attached to a dialog.closed event.
   */
  static final VarargEventId DIALOG_CLOSED =
    GROUP.registerVarargEvent("dialog.closed", INVOKED_EXPLICITLY, REFACTORING_APPLIED, NUMBER_OF_MEMBERS,
                              NUMBER_OF_PRESELECTED_MEMBERS, NUMBER_OF_SELECTED_MEMBERS, GENERATE_ACCESSORS);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
