package com.intellij.platform.split.connection.core.protocol.messages

/** A message of the transport's own control protocol. */
sealed interface TransportMessage {
  /** The session on [sessionId] is to be closed. */
  data class Close(val sessionId: String) : TransportMessage

  /** Asks the other side to confirm the session on [sessionId]. */
  data class VerificationRequest(val sessionId: String) : TransportMessage
}
