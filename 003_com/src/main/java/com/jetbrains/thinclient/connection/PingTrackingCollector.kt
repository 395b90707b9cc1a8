/*
 * Routes every signal from a shared flow to a PingMonitor built from the reconnection manager,
 * client state and ping tracker.
 */
package com.jetbrains.thinclient.connection

import com.jetbrains.thinclient.diagnostics.ProtocolPingTracker
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

class PingTrackingCollector(
  private val flow: MutableSharedFlow<Unit>,
  private val manager: ReconnectionManager,
  private val state: StateFlow<ClientState>,
  private val tracker: ProtocolPingTracker
) {
  suspend fun collect() {
    // A newer signal cancels any unfinished handling of the previous one; a shared flow never
    // completes, so this suspends until cancelled.
    flow.collectLatest(PingMonitor(manager, state, tracker))
  }
}
