package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit

/** A duration setting of the connection tab: its value text and unit, each editable on its own. */
class ConnectionConfigDurationProperty(name: String?, default: DurationEntry) : ConnectionConfigProperty<DurationEntry>(name, default) {
  val value: IProperty<String> = Property(default.value)
  val unit: IProperty<DurationUnit> = Property(default.unit)

  /**
   * Rebuilt from both halves on each read, so it always shows their current pair.
   */
  override val entry: DurationEntry get() = DurationEntry(value.value, unit.value)

  /**
   * Value and unit are set one at a time, so subscribers hear two changes. The first has the
   * default value and the old unit.
   */
  override fun reset() {
    value.set(default.value)
    unit.set(default.unit)
  }

  /** Tells [handler] the whole entry each time its value or unit changes. */
  fun subscribeOnChange(lifetime: Lifetime, handler: (DurationEntry) -> Unit) {
    // The handler gets the whole rebuilt entry, even when its text is not a number.
    value.change.advise(lifetime) { handler(entry) }
    unit.change.advise(lifetime) { handler(entry) }
  }
}
