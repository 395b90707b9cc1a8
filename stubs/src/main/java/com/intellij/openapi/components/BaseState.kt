// Stand-in for the platform's BaseState: a settings state whose properties are declared by delegation (list(),
// property(default)); each keeps its value in the state object.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private class StoredProperty<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      // No modification count is kept, unlike the platform's BaseState.
      this.value = value
    }
  }

  protected fun <T> list(): ReadWriteProperty<BaseState, MutableList<T>> = StoredProperty(ArrayList())

  protected fun <T> property(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)
}
