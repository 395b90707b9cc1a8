/*
 * Declares the usage-statistics group for the Symfony project generator, version 1, with an
 * "opened" event and a "generated" event. The "generated" event records the project type, the
 * version and whether git was created. Both events are private, so the two top-level functions
 * here are the only way this file logs them.
 */
@file:JvmName("SymfonyProjectGeneratorCollectorKt")

package com.intellij.symfony.new_.php.project.wizard

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields

internal val GROUP = EventLogGroup("symfony.project.generator", 1)

private val OPENED = GROUP.registerEvent("opened")

// accepts "latest" or versions such as "6.4.x-dev" and "v7.0.1"
private val VERSION = EventFields.StringValidatedByInlineRegexp("version", "(latest|(v?[0-9]+\\.([0-9]+\\.x-dev|[0-9]+\\.[0-9]+)))")

private val GENERATED = GROUP.registerEvent(
  "generated",
  EnumEventField("type", SymfonyProjectType::class.java, null, EventFields.defaultEnumTransform),
  VERSION,
  EventFields.Boolean("git_created"),
)

fun logOpenEvent() {
  OPENED.log()
}

fun logGeneratedEvent(
  projectType: SymfonyProjectType,
  version: String,
  gitCreated: Boolean,
) {
  GENERATED.log(projectType, version, gitCreated)
}
