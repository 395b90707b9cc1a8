/*
 * Forwards each ConnectionStateKind emitted by a flow to the manager's onStateChanged, one value
 * at a time, in emission order.
 */
package com.intellij.platform.split.connection.state.core

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.flow.FlowCollector

internal class StateChangeCollector(val manager: ConnectionStateManager) : FlowCollector<ConnectionStateKind> {
  override suspend fun emit(value: ConnectionStateKind) {
    manager.onStateChanged(value)
  }
}
