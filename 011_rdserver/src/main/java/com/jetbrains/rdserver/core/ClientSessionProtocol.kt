package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol
import java.util.concurrent.ConcurrentHashMap

private val protocols = ConcurrentHashMap<ClientAppSession, IProtocol>()

/** Binds the protocol a client connected through to its session, until the protocol's lifetime ends. */
fun ClientAppSession.bindProtocol(protocol: IProtocol) {
  protocols[this] = protocol
  protocol.lifetime.onTermination { protocols.remove(this, protocol) }
}

/** The protocol of a connected client's session; the local session has none. */
fun ClientAppSession.getProtocol(): IProtocol = protocols[this] ?: error("$this is not connected through a protocol")

val ClientAppSession.protocol: IProtocol
  @JvmName("protocolOf") get() = getProtocol()
