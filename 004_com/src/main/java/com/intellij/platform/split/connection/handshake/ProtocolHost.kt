package com.intellij.platform.split.connection.handshake

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IScheduler

/**
 * The protocol served to one client: the client's id, the connection its protocol runs on, and the host's own
 * scheduler for that client's EDT work when it has one.
 */
internal class ProtocolHost(val clientId: ClientId, val edtScheduler: IScheduler? = null) {
  class Connection {
    /**
     * Volatile, so a protocol set on one thread is seen on the others. It stays null until one is
     * set.
     */
    @Volatile
    var protocol: IProtocol? = null
  }

  val connection: Connection = Connection()
}
