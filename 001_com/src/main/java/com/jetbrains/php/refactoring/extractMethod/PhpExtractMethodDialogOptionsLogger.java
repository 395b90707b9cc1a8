/*
 * Declares a usage-statistics counter group for the PHP extract method dialog, with one event,
 * dialog.closed, that carries boolean flags for the options chosen plus an enum saying where the
 * dialog came from. The static fields are package-visible, so code in this package can pair values
 * with them and log through DIALOG_CLOSED. getGroup hands the same group to the statistics
 * framework.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

public final class PhpExtractMethodDialogOptionsLogger extends CounterUsagesCollector {
  /**
   * The second argument is the group's version, which the statistics framework pairs with the set
   * of events and fields registered in it.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.extract.method.options", 2);

  static final EventField<Boolean> IS_EXTRACT_FUNCTION = EventFields.Boolean("function");
  static final EventField<Boolean> RENAMED = EventFields.Boolean("renamed");
  static final EventField<Boolean> MAKE_STATIC = EventFields.Boolean("static");
  static final EventField<Boolean> GENERATE_DOC = EventFields.Boolean("generate_doc");
  static final EventField<Boolean> OUTPUT_BY_PARAMETER_REF = EventFields.Boolean("output_by_parameter_ref");
  static final EventField<Boolean> REPLACE_DUPLICATES = EventFields.Boolean("replace_duplicates");
  static final EventField<Boolean> REPLACE_BREAK_CONTINUE = EventFields.Boolean("replace_break_continue");
  static final EventField<Boolean> VISIBILITY_CHANGED = EventFields.Boolean("visibility_changed");
  static final EventField<Boolean> FOLD_PARAMETERS = EventFields.Boolean("fold_parameters");
  static final EventField<Boolean> PARAMS_RENAMED = EventFields.Boolean("params_renamed");
  static final EventField<Boolean> PARAMS_REORDERED = EventFields.Boolean("params_reordered");
  static final EventField<Boolean> PARAMS_TYPE_CHANGED = EventFields.Boolean("params_type_changed");
  static final EventField<Boolean> PARAMS_INITIALIZER_CHANGED = EventFields.Boolean("params_initializer_changed");
  static final EventField<Boolean> REFACTORING_APPLIED = EventFields.Boolean("refactoring_applied");
  static final EventField<Context> CONTEXT = EventFields.Enum("context", Context.class);
  /**
   * A vararg event can be logged with any subset of the fields listed here, but only with these; a
   * field not registered in this call cannot be attached to dialog.closed.
   */
  static final VarargEventId DIALOG_CLOSED =
    GROUP.registerVarargEvent("dialog.closed", IS_EXTRACT_FUNCTION, RENAMED, MAKE_STATIC, GENERATE_DOC,
                              OUTPUT_BY_PARAMETER_REF, REPLACE_DUPLICATES, REPLACE_BREAK_CONTINUE, VISIBILITY_CHANGED,
                              FOLD_PARAMETERS, PARAMS_RENAMED, PARAMS_REORDERED, PARAMS_TYPE_CHANGED, PARAMS_INITIALIZER_CHANGED,
                              REFACTORING_APPLIED, CONTEXT);


  /**
   * Returns the single static group, so the event registered above is reported under it.
   */
  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  /**
   * Each constant is a possible value of the context field, telling which entry point led to the
   * dialog.
   */
  public enum Context {
    REFACTORING,
    DUPLICATE_FUNCTION_INSPECTION,
    PHP_ARCHITECTURE
  }
}
