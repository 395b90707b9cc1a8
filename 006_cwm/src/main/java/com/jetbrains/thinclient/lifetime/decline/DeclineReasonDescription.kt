/*
 * Maps each reason a host can decline a connection for to the sentence the guest is shown.
 */
package com.jetbrains.thinclient.lifetime.decline

import com.intellij.platform.split.connection.ConnectionDeclineReason

/** What a guest is told when the host declined the connection. */
class DeclineReasonDescription(private val reason: ConnectionDeclineReason) {
  /**
   * This when has no else branch, so a new reason makes it fail to compile until it gets a text.
   */
  fun text(): String = when (reason) {
    ConnectionDeclineReason.UserDeclined -> "The host declined the connection."
    ConnectionDeclineReason.GuestLimitReached -> "The session has as many guests as it can take."
    ConnectionDeclineReason.OtherControllerLaunched -> "Another client took control of the host."
    ConnectionDeclineReason.HostExit -> "The host is closing."
  }
}
