/*
 * Feature-usage counter for PHP drag-and-drop move refactorings, logging one event whose boolean
 * field records whether the move succeeded because of PSR detection.
 */
package com.jetbrains.php.refactoring.move.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

internal object PhpMoveDragAndDropCounter : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("php.move.dnd.refactoring", 1)

  /**
   * Exposed as a static field so Java callers can log the event without going through the object
   * instance.
   */
  @JvmStatic
  val MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION: EventId1<Boolean> = GROUP.registerEvent(
    "php.move.succeeded",
    EventFields.Boolean("succeeded_because_of_psr_detection"))

  override fun getGroup(): EventLogGroup {
    return GROUP
  }
}
