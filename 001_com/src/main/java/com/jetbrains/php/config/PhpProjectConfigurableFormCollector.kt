/*
 * Logs which settings tab the user selects, as an enum field on one event of the php.settings
 * statistics group.
 */
package com.jetbrains.php.config

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import kotlin.jvm.JvmStatic

internal object PhpProjectConfigurableFormCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = EVENT_GROUP

  private val EVENT_GROUP = EventLogGroup("php.settings", 1)

  /**
   * Must be declared after EVENT_GROUP because object properties initialize in order, so
   * registering earlier would see a null group.
   */
  private val SELECTED_TAB = EVENT_GROUP.registerEvent("select", EventFields.Enum("tab", Tabs::class.java))

  @JvmStatic
  fun logSelectedTab(tab: Tabs) = SELECTED_TAB.log(tab)

  enum class Tabs {
    INCLUDE_PATH, PHP_RUNTIME, ANALYSIS, COMPOSER_FILES
  }
}
