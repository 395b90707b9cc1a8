// Stand-in for the platform's ViewableList: a list that tells its handlers of each element added and removed.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeStatus

class ViewableList<V : Any>(private val list: MutableList<V> = ArrayList()) : IViewableList<V>, MutableList<V> by list {
  private val changes = Signal<IViewableList.Event<V>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<V>) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.status != LifetimeStatus.Alive) return
    list.toList().forEachIndexed { index, value -> handler(IViewableList.Event(AddRemove.Add, index, value)) }
  }

  override fun add(element: V): Boolean {
    add(list.size, element)
    return true
  }

  override fun add(index: Int, element: V) {
    list.add(index, element)
    changes.fire(IViewableList.Event(AddRemove.Add, index, element))
  }

  override fun addAll(elements: Collection<V>): Boolean {
    elements.forEach(::add)
    return elements.isNotEmpty()
  }

  override fun removeAt(index: Int): V {
    val old = list.removeAt(index)
    changes.fire(IViewableList.Event(AddRemove.Remove, index, old))
    return old
  }

  override fun remove(element: V): Boolean {
    val index = list.indexOf(element)
    if (index < 0) return false
    removeAt(index)
    return true
  }

  /**
   * Only the first equal element is taken away for each given one, while the Collection contract
   * the platform's list follows removes every match.
   */
  override fun removeAll(elements: Collection<V>): Boolean = elements.map(::remove).any { it }

  override fun set(index: Int, element: V): V {
    val old = removeAt(index)
    add(index, element)
    return old
  }

  override fun clear() {
    while (list.isNotEmpty()) removeAt(list.size - 1)
  }

  override fun toString(): String = list.toString()
}
