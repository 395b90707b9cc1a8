// Stand-in for the platform's IViewableList: a list that tells its handlers of each element added and removed.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IViewableList<V : Any> : List<V>, ISource<IViewableList.Event<V>> {
  class Event<V>(val kind: AddRemove, val index: Int, val value: V)

  /** Tells [handler] of each element in the list now and of each one that comes in or leaves later. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, V) -> Unit) {
    advise(lifetime) { handler(it.kind, it.index, it.value) }
  }
}
