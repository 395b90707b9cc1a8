// Stand-in for the platform's SequentialLifetimes: hands out one nested lifetime at a time, ending the previous one first.
package com.jetbrains.rd.util.lifetime

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition = LifetimeDefinition().apply { terminate() }

  @Synchronized
  fun next(): LifetimeDefinition {
    current.terminate()
    return parent.createNested().also { current = it }
  }
}
