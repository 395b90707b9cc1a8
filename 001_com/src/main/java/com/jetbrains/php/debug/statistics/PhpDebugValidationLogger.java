/*
 * Records a usage counter event each time a debug configuration is validated, with the kind of
 * validation and the number of errors found. One vararg event with two fields is registered in the
 * "php.debug.validation" group. logValidationEvent packs its arguments into field pairs and logs
 * them through that event, and getGroup hands the group to the collector framework.
 */
package com.jetbrains.php.debug.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpDebugValidationLogger extends CounterUsagesCollector {
  public enum ValidationType {SCRIPT, LOCAL, REMOTE, PHPINFO}
  static final EventLogGroup GROUP = new EventLogGroup("php.debug.validation", 2);
  public static final EventField<ValidationType> TYPE = EventFields.Enum("type", ValidationType.class);
  public static final EventField<Integer> ERROR_COUNT = EventFields.Int("error_count");
  /**
   * A vararg event takes its fields as a list of pairs, which is what logEvent passes.
   */
  static final VarargEventId VALIDATION_EVENT = GROUP.registerVarargEvent("debug.config.validated", TYPE, ERROR_COUNT);
  private static void logEvent(@NotNull List<EventPair<?>> data) {
    VALIDATION_EVENT.log(data);
  }

  /**
   * A zero error count is logged like any other value.
   */
  public static void logValidationEvent(ValidationType type, int errorCount){
    List<EventPair<?>> data = new ArrayList<>();
    data.add(TYPE.with(type));
    data.add(ERROR_COUNT.with(errorCount));
    logEvent(data);
  }

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
