/*
 * Adapts a Unit signal flow into a flow of disconnect actions, emitting nothing when the shared
 * override is already set.
 */
package com.jetbrains.thinclient.termination

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TerminationFlow(private val upstream: Flow<Unit>) : Flow<DisconnectTerminationAction> {
  override suspend fun collect(collector: FlowCollector<DisconnectTerminationAction>) {
    if (DisconnectTerminationAction.overrideMessage != null) {
      return
    }

    upstream.collect(TerminationFlowCollector(collector))
  }
}
