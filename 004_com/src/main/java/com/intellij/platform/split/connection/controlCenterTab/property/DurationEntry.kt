package com.intellij.platform.split.connection.controlCenterTab.property

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A duration as the tab edits it: the typed [value] text and its [unit]. */
data class DurationEntry(val value: String, val unit: DurationUnit) {
  /** The duration typed, or null when the text is not a whole number. */
  fun toKotlinDurationOrNull(): Duration? = value.trim().toLongOrNull()?.toDuration(unit)
}
