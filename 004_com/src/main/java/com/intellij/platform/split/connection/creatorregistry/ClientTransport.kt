package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.io.channel.Delayable
import com.intellij.platform.split.connection.io.channel.frames.ClosedFrame
import com.intellij.platform.split.connection.support.Endpoint
import com.jetbrains.rd.util.threading.coroutines.nextValue
import kotlin.time.Duration

/** The transport of a connected client, over one [endpoint]; [delay] is the latency (ms) added to it for trials. */
class ClientTransport(val endpoint: Endpoint) : Delayable {
  @Volatile
  override var delay: Long = 0

  fun setDelay(delay: Duration) {
    // Only whole milliseconds are kept: 1.9 ms becomes 1.
    this.delay = delay.inWholeMilliseconds
  }

  /** Suspends until the endpoint's connection has ended, and tells how it ended. */
  suspend fun awaitClose(): ClosedFrame {
    // Resumes once the endpoint's connection is in a final state (closed, cancelled or declined).
    val state = endpoint.connected.nextValue { !LockedProperty.isRunning(endpoint.connected) }
    // The reason is the text of that final state.
    return ClosedFrame(state.toString())
  }
}
