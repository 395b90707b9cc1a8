// Stand-in for the platform's ViewableMap: a map (kept in insertion order) that tells its handlers of each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeStatus

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) :
  IViewableMap<K, V>, MutableMap<K, V> by map {
  private val changes = Signal<IViewableMap.Event<K, V>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.status != LifetimeStatus.Alive) return
    for ((key, value) in map.entries.toList()) handler(IViewableMap.Event.Add(key, value))
  }

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    when {
      old == null -> changes.fire(IViewableMap.Event.Add(key, value))
      old != value -> changes.fire(IViewableMap.Event.Update(key, old, value))
    }
    return old
  }

  override fun putAll(from: Map<out K, V>) {
    for ((key, value) in from) put(key, value)
  }

  override fun remove(key: K): V? {
    val old = map.remove(key) ?: return null
    changes.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  override fun clear() {
    for (key in map.keys.toList()) remove(key)
  }

  override fun toString(): String = map.toString()
}
