package com.intellij.platform.split.connection.io.channel

/** A handshake message without content: the host asks for a password, or ends the handshake. */
class ConnectionEmptyMessage : ConnectionMessage(EMPTY) {
  /**
   * A new empty array on each read; the frame carries length 0.
   */
  override val payload: ByteArray get() = ByteArray(0)
}
