// Stand-in for the platform's observable property transform: a read-only view of a property through a function,
// telling its listeners the mapped value whenever the property changes.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty

fun <T, R> ObservableProperty<T>.transform(map: (T) -> R): ObservableProperty<R> {
  val source = this
  return object : ObservableProperty<R> {
    override fun get(): R = map(source.get())

    override fun afterChange(listener: (R) -> Unit) {
      source.afterChange { listener(map(it)) }
    }
  }
}
