package com.jetbrains.thinclient.connection

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the latest connection state of a state flow, starting from [initial]. */
internal class StateCollector(initial: ClientState) : FlowCollector<ClientState> {
  /**
   * Volatile, so readers on other threads see the latest emitted state without locking.
   */
  @Volatile
  var current: ClientState = initial
    private set

  override suspend fun emit(value: ClientState) {
    current = value
  }
}
