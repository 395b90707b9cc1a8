// Stand-in for the platform's SimplePersistentStateComponent: a persistent component that holds one BaseState, hands it
// out for saving and takes a loaded one in its place.
package com.intellij.openapi.components

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile
  private var myState: T = initialState

  final override fun getState(): T = myState

  override fun loadState(state: T) {
    myState = state
  }
}
