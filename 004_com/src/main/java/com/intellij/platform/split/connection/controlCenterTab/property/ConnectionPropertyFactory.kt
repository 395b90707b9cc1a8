package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.Duration
import kotlin.time.DurationUnit

/** Makes the tab's duration settings, each calling [onChange] with its entry when it is edited. */
object ConnectionPropertyFactory {
  /** A named setting that starts at zero. */
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String,
    unit: DurationUnit = DurationUnit.MILLISECONDS,
    onChange: (DurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty = create(lifetime, name, DurationEntry("0", unit), onChange)

  /** A setting that starts at [default], in milliseconds. */
  fun createDurationProperty(lifetime: Lifetime, default: Duration, onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty =
    create(lifetime, null, DurationEntry(default.inWholeMilliseconds.toString(), DurationUnit.MILLISECONDS), onChange)

  /**
   * The handler is attached before the property is returned and hears only later edits, not the
   * default. A default of 1500 µs becomes "1" ms, since only whole milliseconds are kept.
   */
  private fun create(lifetime: Lifetime, name: String?, default: DurationEntry, onChange: (DurationEntry) -> Unit) =
    ConnectionConfigDurationProperty(name, default).also { it.subscribeOnChange(lifetime, onChange) }
}
