package com.intellij.platform.split.connection.settings.advanced.wire

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How often the wire registry checks its entries, and how much data an entry may hold before it is dropped. */
object WireEntrySettings {
  /**
   * Read-only: the value is fixed when the Setting is built.
   */
  class Setting<T>(private val value: T) {
    fun getValue(): T = value
  }

  private val checkInterval = Setting(1.minutes)
  /**
   * 256 * 1024 * 1024 = 268_435_456, which still fits in an Int.
   */
  private val maxEntrySize = Setting(256 * 1024 * 1024)

  fun getCheckInterval(): Setting<Duration> = checkInterval

  fun getMaxEntrySize(): Setting<Int> = maxEntrySize
}
