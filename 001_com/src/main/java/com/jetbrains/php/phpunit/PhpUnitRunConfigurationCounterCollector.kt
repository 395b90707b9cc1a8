/*
 * Logs an "execute" counter event each time a PHPUnit run configuration runs, recording the scope,
 * the ParaTest flag and the custom-options flag that the project collector's getEventData derives
 * from the settings.
 */
package com.jetbrains.php.phpunit

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object PhpUnitRunConfigurationCounterCollector : CounterUsagesCollector() {
  private val EVENT_GROUP = EventLogGroup("php.unit.run.configuration.exec", 1)

  /**
   * Reuses the project collector's field definitions, so both event groups describe settings with
   * the same keys.
   */
  private val RUN_EVENT = EVENT_GROUP.registerVarargEvent(
    "execute",
    PhpUnitRunConfigurationProjectUsagesCollector.SCOPE_EVENT_FIELD,
    PhpUnitRunConfigurationProjectUsagesCollector.USE_PARATEST_EVENT_FIELD,
    PhpUnitRunConfigurationProjectUsagesCollector.HAS_CUSTOM_OPTIONS_EVENT_FIELD
  )

  override fun getGroup(): EventLogGroup {
    return EVENT_GROUP
  }

  @JvmStatic
  fun logRunEvent(settings: PhpUnitRunConfigurationSettings) {
    RUN_EVENT.log(PhpUnitRunConfigurationProjectUsagesCollector.getEventData(settings))
  }
}
