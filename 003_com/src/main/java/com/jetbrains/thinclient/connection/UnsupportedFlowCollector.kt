package com.jetbrains.thinclient.connection

import com.jetbrains.thinclient.connection.errors.UnexpectedEmissionException
import kotlinx.coroutines.flow.FlowCollector

internal object UnsupportedFlowCollector : FlowCollector<Boolean> {
  // No value is expected to reach this collector.
  override suspend fun emit(value: Boolean) {
    throw UnexpectedEmissionException()
  }
}
