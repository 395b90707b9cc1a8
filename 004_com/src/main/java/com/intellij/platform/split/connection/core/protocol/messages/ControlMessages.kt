package com.intellij.platform.split.connection.core.protocol.messages

/** Makes the control messages a client sends over a transport. */
object ControlMessages {
  fun close(sessionId: String): TransportMessage = TransportMessage.Close(sessionId)

  /**
   * The other side's answer arrives on the channel's incoming queue as a reply message.
   */
  fun verify(sessionId: String): TransportMessage = TransportMessage.VerificationRequest(sessionId)
}
