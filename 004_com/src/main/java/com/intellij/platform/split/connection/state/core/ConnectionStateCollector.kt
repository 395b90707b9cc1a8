/*
 * Translates connection values from the bandwidth layer into ConnectionStateKind states, handing
 * each one to the manager as soon as it is emitted.
 */
package com.intellij.platform.split.connection.state.core

import com.intellij.platform.split.connection.bandwidth.CancelledValue
import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectedState
import com.intellij.platform.split.connection.bandwidth.ConnectingState
import com.intellij.platform.split.connection.bandwidth.ConnectionDeclineMessage
import com.intellij.platform.split.connection.bandwidth.ConnectionDefaults
import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(val manager: ConnectionStateManager) : FlowCollector<ConnectionState> {

  override suspend fun emit(value: ConnectionState) {
    // ConnectingState maps to NotConnected, and ConnectionDefaults counts as Connected; Faulted
    // and Declined carry the value's error or reason. Any other subtype throws, so a new
    // ConnectionState type needs its own branch here.
    when (value) {
      is ConnectingState -> manager.setState(ConnectionStateKind.NotConnected)
      is ConnectedState, is ConnectionDefaults -> manager.setState(ConnectionStateKind.Connected)
      is ClosedState -> manager.setState(ConnectionStateKind.Closed)
      is CancelledValue -> manager.setState(ConnectionStateKind.Faulted(value.error))
      is ConnectionDeclineMessage -> manager.setState(ConnectionStateKind.Declined(value.reason))
      else -> throw NoWhenBranchMatchedException()
    }
  }
}
