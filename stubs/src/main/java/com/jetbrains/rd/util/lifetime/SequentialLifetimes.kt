// Stand-in for the platform's SequentialLifetimes: hands out one nested lifetime at a time, ending the previous one first.
package com.jetbrains.rd.util.lifetime

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition = LifetimeDefinition().apply { terminate() }

  val isTerminated: Boolean get() = current.isNotAlive

  @Synchronized
  fun next(): LifetimeDefinition {
    current.terminate()
    return parent.createNested().also { current = it }
  }

  @Synchronized
  fun terminateCurrent() {
    current.terminate()
  }
}
