package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.jetbrains.rd.util.reactive.IProperty

// Shows each state of the wire's connection in the tab.
internal class WireConnectionStateListener(
  private val property: IProperty<String>,
) : suspend (ConnectionState) -> Unit {
  override suspend fun invoke(state: ConnectionState) {
    // Only the state's text is kept, so the tab shows whatever the state's toString gives.
    property.set(state.toString())
  }
}
