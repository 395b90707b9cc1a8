/*
 * Reports per project how PHPUnit local run configurations are set up. getEventData turns one
 * configuration's settings into scope, ParaTest and custom-options pairs. getMetrics applies it to
 * each such configuration known to RunManager and emits one "configured" metric per combination,
 * with a rounded count. The counter collector reuses the public fields and getEventData, so
 * changing them changes both event groups.
 */
package com.jetbrains.php.phpunit

import com.intellij.execution.RunManager
import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil

class PhpUnitRunConfigurationProjectUsagesCollector : ProjectUsagesCollector() {
  companion object {
    private val EVENT_GROUP = EventLogGroup("php.unit.run.configuration", 2)

    private val COUNT_FIELD = EventFields.RoundedInt("count")

    val SCOPE_EVENT_FIELD = EventFields.Enum(
      "scope",
      PhpUnitTestRunnerSettings.Scope::class.java
    )
    val USE_PARATEST_EVENT_FIELD = EventFields.Boolean("use_paratest")
    val HAS_CUSTOM_OPTIONS_EVENT_FIELD = EventFields.Boolean("has_custom_options")

    private val CONFIGURED_EVENT = EVENT_GROUP.registerVarargEvent(
      "configured",
      COUNT_FIELD,
      SCOPE_EVENT_FIELD,
      USE_PARATEST_EVENT_FIELD,
      HAS_CUSTOM_OPTIONS_EVENT_FIELD
    )

    /**
     * Options count as custom when the runner options string is non-null and non-empty, so
     * whitespace-only text still counts.
     */
    fun getEventData(settings: PhpUnitRunConfigurationSettings): List<EventPair<*>> {
      val testRunnerSettings = settings.testRunnerSettings
      return listOf(
        SCOPE_EVENT_FIELD.with(testRunnerSettings.scope),
        USE_PARATEST_EVENT_FIELD.with(testRunnerSettings.isUseParaTest),
        HAS_CUSTOM_OPTIONS_EVENT_FIELD.with(StringUtil.isNotEmpty(testRunnerSettings.testRunnerOptions))
      )
    }
  }

  override fun getGroup(): EventLogGroup {
    return EVENT_GROUP
  }

  /**
   * The cast assumes every PhpUnitLocalRunConfiguration holds PhpUnitRunConfigurationSettings.
   * groupBy keys on the pair list itself, so two configurations with the same scope and flags
   * merge into one metric, and their count of 2 is appended as a fourth field.
   */
  override fun getMetrics(project: Project): Set<MetricEvent> {
    val runManager = RunManager.getInstance(project)
    // identical setting combinations are reported once, together with their count
    return runManager.allSettings.asSequence()
      .map { it.configuration }
      .filterIsInstance<PhpUnitLocalRunConfiguration>()
      .map { getEventData(it.settings as PhpUnitRunConfigurationSettings) }
      .groupBy { it }
      .map { (key, value) -> CONFIGURED_EVENT.metric(key + COUNT_FIELD.with(value.size)) }
      .toSet()
  }
}
