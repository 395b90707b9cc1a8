package com.intellij.platform.split.connection.core.protocol.messages

/** The other side's answer to a verification request. */
data class VerificationReply(private val verified: Boolean) : TransportMessage {
  /**
   * A reply is itself a TransportMessage, so it can arrive on a client's incoming channel.
   */
  fun isVerified(): Boolean = verified
}
