/*
 * Wraps a SocketConnection in a suspending invoke operator, so callers run it as runner(scope) and
 * suspend until runConnection returns or throws.
 */
package com.intellij.platform.split.connection.support

import com.intellij.platform.split.connection.bandwidth.ClosedState
import kotlinx.coroutines.CoroutineScope

internal class ConnectionRunner(private val connection: SocketConnection) {
    operator suspend fun invoke(scope: CoroutineScope) {
        try {
            connection.runConnection()
        }
        finally {
            // the connection is marked closed however the run ends
            connection.connected.set(ClosedState)
        }
    }
}
