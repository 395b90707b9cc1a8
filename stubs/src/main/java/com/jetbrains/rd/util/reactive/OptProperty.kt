// Stand-in for the platform's OptProperty: holds an optional value and tells its listeners when a different one is set.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeStatus

class OptProperty<T : Any>() : IOptProperty<T> {
  constructor(initial: T) : this() {
    current = initial
  }

  override val change: Signal<T> = Signal()

  @Volatile
  private var current: T? = null

  override val valueOrNull: T? get() = current

  override fun set(newValue: T) {
    synchronized(this) {
      if (current == newValue) return
      current = newValue
    }
    change.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    val value = current
    if (value != null && lifetime.status == LifetimeStatus.Alive) handler(value)
  }
}
