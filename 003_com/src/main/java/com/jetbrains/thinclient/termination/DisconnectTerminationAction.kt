/*
 * Defines the disconnect termination action: its message is read from a bundle, and after
 * termination it records a terminated state with the client-disconnected code in the recent-URI
 * registry unless the shared override is set.
 */
package com.jetbrains.thinclient.termination

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ClientRuntime
import com.jetbrains.thinclient.connection2.RecentUriRegistry

class DisconnectTerminationAction internal constructor() : TerminationAction {

  companion object {
    private val bundleKey = ""

    // When set, the termination steps below are skipped.
    @JvmStatic
    var overrideMessage: String? = null
  }

  /**
   * Resolved from the bundle on every read, not cached.
   */
  override val message: String
    get() = PlatformFrontendSplitBundle.message(bundleKey)

  override suspend fun runAfterTermination() {
    if (overrideMessage == null) {
      RecentUriRegistry.add(
        ConnectionStateKind.Terminated(
          ClientRuntime.CLIENT_DISCONNECTED.communicationCode
        )
      )
    }
  }
}
