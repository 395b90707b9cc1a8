/*
 * Records counter events for PHP completion in the "php.completion" event log group. There are two
 * plain events, for inserting a fully qualified class name and for inserting a namespace. A third
 * event carries a "type" field restricted to four allowed strings. Each public trigger method
 * hard-codes one of those strings and goes through a private helper that logs it. getGroup exposes
 * the group so the collector framework can find these events.
 */
package com.jetbrains.php.completion.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class PhpCompletionUsageCollector extends CounterUsagesCollector {

  /**
   * The group id and version 3 identify the event schema, and both are sent with every event
   * registered below.
   */
  @NotNull
  static final EventLogGroup GROUP = new EventLogGroup("php.completion", 3);

  @NotNull
  static final EventId INSERT_FQCN = GROUP.registerEvent("insert.fqcn");

  @NotNull
  static final EventId INSERT_NAMESPACE = GROUP.registerEvent("insert.namespace");

  /**
   * The allowed list must hold every literal that the trigger methods below pass, spelled exactly
   * the same, for example "class.constant".
   */
  @NotNull
  static final EventField<String> EXPECTED_ARGUMENT_TYPE =
    EventFields.String("type", Arrays.asList("constant", "class.constant", "scalar", "function.call"));

  /**
   * The event is logged as "insert.expected.argument", and its single field is the type string
   * checked against the list above.
   */
  @NotNull
  static final EventId1<String> INSERT_EXPECTED_NAMESPACE =
    GROUP.registerEvent("insert.expected.argument", EXPECTED_ARGUMENT_TYPE);

  public static void triggerInsertFqcn(@NotNull Project project) {
    INSERT_FQCN.log(project);
  }

  public static void triggerInsertNamespace(@NotNull Project project) {
    INSERT_NAMESPACE.log(project);
  }

  /**
   * Each of the four wrappers fixes one allowed value, so callers can never pass a free-form type
   * string.
   */
  public static void triggerInsertConstantExpectedArgument(@NotNull Project project) {
    triggerInsertExpectedArgument(project, "constant");
  }
  public static void triggerInsertClassConstantExpectedArgument(@NotNull Project project) {
    triggerInsertExpectedArgument(project, "class.constant");
  }
  public static void triggerInsertScalarExpectedArgument(@NotNull Project project) {
    triggerInsertExpectedArgument(project, "scalar");
  }
  public static void triggerInsertFunctionCallExpectedArgument(@NotNull Project project) {
    triggerInsertExpectedArgument(project, "function.call");
  }

  /**
   * This is the single logging point for the expected-argument event, so changing how that event
   * is logged only needs an edit here.
   */
  private static void triggerInsertExpectedArgument(@NotNull Project project, @NotNull String type) {
    INSERT_EXPECTED_NAMESPACE.log(project, type);
  }

  /**
   * The framework calls this to register the group and its three events. Any event not registered
   * on GROUP would not belong to this collector.
   */
  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
