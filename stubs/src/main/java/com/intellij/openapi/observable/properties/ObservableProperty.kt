// Stand-in for the platform's ObservableProperty: a value that tells its listeners after it changes; it can be read as a
// delegated property.
package com.intellij.openapi.observable.properties

import kotlin.reflect.KProperty

interface ObservableProperty<T> {
  fun get(): T

  fun afterChange(listener: (T) -> Unit)

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = get()
}
