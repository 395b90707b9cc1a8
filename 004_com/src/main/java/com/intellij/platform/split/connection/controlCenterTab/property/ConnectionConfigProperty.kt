package com.intellij.platform.split.connection.controlCenterTab.property

/** A setting of the connection tab, of entry type [T], that can go back to its default. */
abstract class ConnectionConfigProperty<T>(val name: String?, val default: T) {
  abstract val entry: T

  /**
   * This uses data equality, so for a DurationEntry the texts "5" and " 5" differ.
   */
  val isDefault: Boolean get() = entry == default

  abstract fun reset()
}
