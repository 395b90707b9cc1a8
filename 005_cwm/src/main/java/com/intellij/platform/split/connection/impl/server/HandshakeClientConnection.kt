package com.intellij.platform.split.connection.impl.server

import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo

/** A client connection that began with a handshake, in which the client told about itself. */
class HandshakeClientConnection(connectionInfo: ConnectionInfo?, private val handshake: Handshake) : ClientConnection(connectionInfo) {
  /**
   * Kept as the client sent it; nothing here checks it.
   */
  fun handshake(): Handshake = handshake

  /** What the client sent in the handshake. */
  class Handshake(private val clientInfo: Any?) {
    /**
     * Untyped and may be null.
     */
    fun clientInfo(): Any? = clientInfo
  }
}
