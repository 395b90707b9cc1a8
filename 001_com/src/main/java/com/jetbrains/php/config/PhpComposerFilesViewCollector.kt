/*
 * Counts use of the Composer files table's add, remove and edit actions as usage-statistics events
 * in group "php.composer.files.view", version 1. Each log method records one event carrying no
 * extra data.
 */
package com.jetbrains.php.config

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object PhpComposerFilesViewCollector : CounterUsagesCollector() {

  private val EVENT_GROUP = EventLogGroup("php.composer.files.view", 1)
  /**
   * Events are registered once on the group when the object initializes.
   */
  private val ADD_EVENT: EventId = EVENT_GROUP.registerEvent("add")
  private val REMOVE_EVENT: EventId = EVENT_GROUP.registerEvent("remove")
  private val EDIT_EVENT: EventId = EVENT_GROUP.registerEvent("edit")

  override fun getGroup(): EventLogGroup = EVENT_GROUP

  fun logAddEvent() {
    ADD_EVENT.log()
  }

  fun logRemoveEvent() {
    REMOVE_EVENT.log()
  }

  fun logEditEvent() {
    EDIT_EVENT.log()
  }
}
