/*
 * Returns the first signal from TerminationSignalProvider directly as the termination action,
 * suspending until one arrives.
 */
package com.jetbrains.thinclient.termination

import com.jetbrains.rd.util.reactive.asFlow
import com.jetbrains.thinclient.connection.TerminationSignalProvider

import kotlinx.coroutines.flow.first

internal class TerminationSignalCustomizer : TerminationCustomizer {
  override suspend fun getTerminationActionSuspending(): TerminationAction? {
    return TerminationSignalProvider.getInstance().signal.asFlow().first()
  }
}
