/*
 * Records usage-statistics events for PHP move refactorings. Each move logs a "started" event and
 * later a "finished" event whose status field is "succeed" or "cancelled". The static trigger
 * methods are the entry points. They build values for the shared MOVE_ID, IS_INVOKED_EXPLICITLY
 * and STATUS fields and log them through the two vararg events registered on GROUP, which getGroup
 * hands to the statistics framework. The predefined-class variants always report
 * "move.instance.method" and also carry the explicit-invocation flag.
 */
package com.jetbrains.php.refactoring.move.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.refactoring.move.member.instance.makeStaticThenMove.PhpMoveInstanceMethodDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpMoveRefactoringUsageCollector extends CounterUsagesCollector {
  static final EventLogGroup GROUP = new EventLogGroup("php.move.refactoring", 5);

  /**
   * One id is taken from each action type of the instance-method dialog's enum, so these ids
   * follow that enum; they are merged into MOVE_ID's allowed values below.
   */
  static final List<String> MOVE_INSTANCE_REFACTORINGS_IDS =
    ContainerUtil.map(PhpMoveInstanceMethodDialog.MoveInstanceMethodActionType.values(), type -> type.myFusActionId);

  static final List<String> MOVE_REFACTORINGS_IDS = List.of(
    "move.instance.method",
    "move.class",
    "move.file.constant",
    "move.function",
    "move.static.members",
    "move.namespace"
  );

  /**
   * MOVE_ID only accepts the fixed move ids plus the instance-move action ids, so a refactoringId
   * outside both lists does not match the field's allowed values.
   */
  static final EventField<String> MOVE_ID =
    EventFields.String("move_id", ContainerUtil.concat(MOVE_REFACTORINGS_IDS, MOVE_INSTANCE_REFACTORINGS_IDS));

  static final EventField<Boolean> IS_INVOKED_EXPLICITLY = EventFields.Boolean("is_invoked_explicitly");

  /**
   * Static fields initialize in textual order, so every field an event uses must be declared above
   * its registration; STATUS sits between STARTED, which does not use it, and FINISHED, which
   * does.
   */
  static final VarargEventId STARTED = GROUP.registerVarargEvent("started", MOVE_ID, IS_INVOKED_EXPLICITLY);
  static final EventField<String> STATUS = EventFields.String("status", Arrays.asList("succeed", "cancelled"));
  static final VarargEventId FINISHED = GROUP.registerVarargEvent("finished", MOVE_ID, IS_INVOKED_EXPLICITLY, STATUS);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static void triggerMoveRefactoringStarted(@NotNull Project project, @NotNull String refactoringId) {
    // Only the move id is sent here; the explicit-invocation flag is left out for generic moves.
    STARTED.log(project, Collections.singletonList(MOVE_ID.with(refactoringId)));
  }

  public static void triggerMoveRefactoringFinished(@NotNull Project project, @NotNull String refactoringId) {
    FINISHED.log(project, MOVE_ID.with(refactoringId), STATUS.with("succeed"));
  }

  public static void triggerMoveRefactoringCancelled(@NotNull Project project, @NotNull String refactoringId) {
    // Cancellation reuses the FINISHED event and differs from success only in the status value.
    FINISHED.log(project, MOVE_ID.with(refactoringId), STATUS.with("cancelled"));
  }

  public static void triggerMoveMethodToPredefinedClassStarted(@NotNull Project project, boolean isInvokedExplicitly) {
    STARTED.log(project, Arrays.<EventPair<?>>asList(
      MOVE_ID.with("move.instance.method"),
      IS_INVOKED_EXPLICITLY.with(isInvokedExplicitly)
    ));
  }

  public static void triggerMoveMethodToPredefinedClassFinished(@NotNull Project project, boolean isInvokedExplicitly) {
    FINISHED.log(project, MOVE_ID.with("move.instance.method"), STATUS.with("succeed"), IS_INVOKED_EXPLICITLY.with(isInvokedExplicitly));
  }

  public static void triggerMoveMethodToPredefinedClassCancelled(@NotNull Project project, boolean isInvokedExplicitly) {
    FINISHED.log(project, MOVE_ID.with("move.instance.method"), STATUS.with("cancelled"), IS_INVOKED_EXPLICITLY.with(isInvokedExplicitly));
  }
}
