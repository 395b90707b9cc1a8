package com.jetbrains.thinclient.termination

import kotlinx.coroutines.flow.FlowCollector

class TerminationFlowCollector<T> constructor(val downstream: FlowCollector<DisconnectTerminationAction>) : FlowCollector<T> {
  // Every signal is turned into a new disconnect action.
  override suspend fun emit(value: T): Unit = when (DisconnectTerminationAction.overrideMessage) {
    null -> downstream.emit(DisconnectTerminationAction())
    else -> Unit
  }
}
