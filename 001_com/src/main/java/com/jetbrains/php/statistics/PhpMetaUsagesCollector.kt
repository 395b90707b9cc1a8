/*
 * Reports which known meta directives appear in the project's meta type-inference index.
 * `getMetrics` walks every key of that index, collects the keys of each value map found in project
 * scope and emits one event for each known directive present. It queries the index, so it requires
 * read access and smart mode.
 */
package com.jetbrains.php.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTypeInferenceMappingIndex

class PhpMetaUsagesCollector : ProjectUsagesCollector() {
  private val GROUP = EventLogGroup("php.meta.usage", 1)

  /**
   * Each pair maps the raw directive key as found in index values to the name sent in the event.
   */
  private val META_DIRECTIVES = listOf(
    "π" to "pattern",
    "π†" to "type",
    "πe†" to "elementType"
  )

  /**
   * The field accepts only the three reported names.
   */
  private val metaDirectiveUsedField = EventFields.String("meta_directive", META_DIRECTIVES.map { it.second })
  private val metaDirectiveUsedEvent = GROUP.registerEvent("meta_directives_used", metaDirectiveUsedField)

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val contentRootScope = GlobalSearchScope.projectScope(project)
    val index = FileBasedIndex.getInstance()

    // All index keys are enumerated, but values are fetched only within project scope, and `toSet`
    // removes duplicates.
    val metaDirectivesUsed = index
      .getAllKeys(PhpMetaTypeInferenceMappingIndex.KEY, project)
      .asSequence()
      .flatMap { index.getValues(PhpMetaTypeInferenceMappingIndex.KEY, it, contentRootScope) }
      .flatMap { it.keys }
      .toSet()

    // If only the first and third directives are present, this yields "pattern" and "elementType".
    // Unknown keys are ignored, and an empty index gives an empty set.
    return META_DIRECTIVES
      .filter { (directive, _) -> directive in metaDirectivesUsed }
      .map { (_, fusValue) -> metaDirectiveUsedEvent.metric(fusValue) }
      .toSet()
  }

  override fun getGroup(): EventLogGroup = GROUP
  override fun requiresReadAccess(): Boolean = true
  override fun requiresSmartMode(): Boolean = true
}
