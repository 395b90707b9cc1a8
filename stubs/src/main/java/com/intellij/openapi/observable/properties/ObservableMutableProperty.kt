// Stand-in for the platform's ObservableMutableProperty: an observable value that can be set, also through delegation.
package com.intellij.openapi.observable.properties

import kotlin.reflect.KProperty

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(value)
}
