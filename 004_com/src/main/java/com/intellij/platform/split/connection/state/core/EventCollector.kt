package com.intellij.platform.split.connection.state.core

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.flow.FlowCollector

/** Hands each requested state to the manager's transition check. */
internal class EventCollector(val manager: ConnectionStateManager) : FlowCollector<ConnectionStateKind> {
  override suspend fun emit(value: ConnectionStateKind) {
    // Collection waits for onEvent, so states are handled one at a time, in order.
    manager.onEvent(value)
  }
}
