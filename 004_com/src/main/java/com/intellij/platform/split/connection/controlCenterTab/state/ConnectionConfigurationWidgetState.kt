/*
 * Five duration settings, each held as its own mutable holder that starts at zero milliseconds, so
 * the tab can change a value or unit in place.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

/** The values the connection tab keeps between its openings. */
class ConnectionConfigurationWidgetState {
  val delayPingDirect = ConnectionConfigDurationStateProperty()
  val delayPingUi = ConnectionConfigDurationStateProperty()
  val connectionIdleTimeout = ConnectionConfigDurationStateProperty()
  val pingsInterval = ConnectionConfigDurationStateProperty()
  val transportLifetimeTerminationDelay = ConnectionConfigDurationStateProperty()
}
