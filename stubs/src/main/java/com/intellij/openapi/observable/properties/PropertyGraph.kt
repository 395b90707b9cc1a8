// Stand-in for the platform's PropertyGraph: makes the observable properties of one form; each holds its value and
// tells its listeners when a set changes it.
package com.intellij.openapi.observable.properties

class PropertyGraph {
  private class Property<T>(private var value: T) : GraphProperty<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    override fun get(): T = value

    override fun set(value: T) {
      if (this.value == value) return
      this.value = value
      listeners.toList().forEach { it(value) }
    }

    override fun afterChange(listener: (T) -> Unit) {
      listeners.add(listener)
    }
  }

  fun <T> property(initial: T): GraphProperty<T> = Property(initial)
}
