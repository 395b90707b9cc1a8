/*
 * Reports a project's PHP analysis settings to the usage statistics log. Four events are
 * registered on one group, and `getGroup` exposes that group. `getMetrics` reads the analysis
 * configuration and the custom format functions configuration for the given project and builds one
 * metric per event.
 */
package com.jetbrains.php.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpAnalysisConfiguration
import com.jetbrains.php.config.PhpCustomFormatFunctionsConfiguration

class PhpAnalysisSettingsUsageCollector : ProjectUsagesCollector() {
  /**
   * Version 3 of the group, under which all four events below are registered.
   */
  private val GROUP = EventLogGroup("php.config.analysis", 3)
  private val CUSTOM_FORMAT_FUNCTIONS = GROUP.registerEvent("custom.format.functions", EventFields.Count)
  private val UNCHECKED_EXCEPTIONS = GROUP.registerEvent("unchecked.exceptions", EventFields.Count)
  private val SKIP_CONSTANT_PARAMS = GROUP.registerEvent("skip.constant.params", EventFields.Enabled)
  private val CALL_TREE_ANALYSIS_DEPTH = GROUP.registerEvent("call.tree.analysis.depth", EventFields.Int("value"))

  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val config = PhpAnalysisConfiguration.getInstance(project)
    // Only the number of configured functions is reported, not their contents.
    val customFunctionsCount = PhpCustomFormatFunctionsConfiguration.getInstance(project).functions.size

    // This returns four metrics, one per event. For example, 2 custom functions, no unchecked
    // exceptions, skipping disabled and depth 1 give counts 2 and 0, enabled false and value 1.
    return setOf(
      CUSTOM_FORMAT_FUNCTIONS.metric(customFunctionsCount),
      UNCHECKED_EXCEPTIONS.metric(config.uncheckedExceptions.size),
      SKIP_CONSTANT_PARAMS.metric(config.getSkipConstantParams()),
      CALL_TREE_ANALYSIS_DEPTH.metric(config.getCallTreeAnalysisDepth())
    )
  }
}
