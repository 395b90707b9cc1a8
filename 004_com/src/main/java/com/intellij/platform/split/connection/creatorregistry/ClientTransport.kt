package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.io.channel.frames.ClosedFrame
import com.intellij.platform.split.connection.support.Endpoint
import com.jetbrains.rd.util.threading.coroutines.nextValue

/** The transport of a connected client, over one [endpoint]. */
class ClientTransport(val endpoint: Endpoint) {
  /** Suspends until the endpoint's connection has ended, and tells how it ended. */
  suspend fun awaitClose(): ClosedFrame {
    val state = endpoint.connected.nextValue { !LockedProperty.isRunning(endpoint.connected) }
    return ClosedFrame(state.toString())
  }
}
