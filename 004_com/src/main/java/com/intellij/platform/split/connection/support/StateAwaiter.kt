package com.intellij.platform.split.connection.support

import com.intellij.platform.split.connection.bandwidth.ConnectedState
import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.jetbrains.rd.util.threading.coroutines.nextValue

/**
 * Suspends until the socket reports a state other than [ConnectedState].
 */
internal class StateAwaiter(private val connection: SplitConnection) {
  suspend fun await(): ConnectionState {
    return connection.socket.connected.nextValue { it != ConnectedState }
  }
}
