/*
 * Holds a session, its id and a reconnect flag, and forwards them to SessionReporter on dispatch.
 */
package com.jetbrains.thinclient.connection

class SessionDispatcher(
  private val session: ClientSession2,
  private val sessionId: Long,
  private val reconnect: Boolean
) {
  fun dispatch() {
    SessionReporter.report(ThinClientConnector.Companion, session, sessionId, reconnect)
  }
}
