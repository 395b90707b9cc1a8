// Stand-in for the platform's pair-programming usage statistics: the guest connect and disconnect events go to the log.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger

object CodeWithMeLifecycleUsagesCollector {
  private val LOG = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

  object CodeWithMeLifecycleLogger {
    // Writes each event only as an info line in the IDE log, while the platform's usages collector
    // records these events as feature-usage statistics.
    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestsCount: Int, permissions: Any, transportType: Any, isRemoteDevHost: Boolean) =
      LOG.info("guest connected: session=$sessionId client=${clientId.value} guests=$guestsCount permissions=$permissions transport=$transportType remoteDevHost=$isRemoteDevHost")

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guestsCount: Int, durationMinutes: Int) =
      LOG.info("guest disconnected: session=$sessionId client=${clientId.value} guests=$guestsCount minutes=$durationMinutes")
  }
}
