/*
 * Provides the disconnect action produced by the first signal from SignalProvider, then may switch
 * the shared override on.
 */
package com.jetbrains.thinclient.termination

import com.intellij.ide.O.E
import com.jetbrains.rd.util.reactive.asFlow
import com.jetbrains.thinclient.connection.SignalProvider

import kotlinx.coroutines.flow.first

internal class SignalTerminationCustomizer : TerminationCustomizer {
  override suspend fun getTerminationActionSuspending(): TerminationAction? {
    return TerminationFlow(SignalProvider.getInstance().signal.asFlow()).first().apply {
      if (E.O() != null) {
        // Once set, later TerminationFlow collections emit nothing and runAfterTermination skips
        // its registry update.
        DisconnectTerminationAction.overrideMessage = ""
      }
    }
  }
}
