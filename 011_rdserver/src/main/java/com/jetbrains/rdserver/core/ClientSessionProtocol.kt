package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ProtocolModel
import java.util.concurrent.ConcurrentHashMap

/**
 * These maps are shared by all sessions, and their entries go when the bound protocol's lifetime
 * ends.
 */
private val protocols = ConcurrentHashMap<ClientAppSession, IProtocol>()
private val models = ConcurrentHashMap<ClientAppSession, ProtocolModel>()

/** Binds the protocol a client connected through to its session, until the protocol's lifetime ends. */
fun ClientAppSession.bindProtocol(protocol: IProtocol) {
  protocols[this] = protocol
  protocol.lifetime.onTermination {
    // Removes the entry only if the map still holds this protocol, so a session rebound to a newer
    // protocol keeps it and its model.
    if (protocols.remove(this, protocol)) models.remove(this)
  }
}

/** The protocol of a connected client's session; the local session has none. */
fun ClientAppSession.getProtocol(): IProtocol = protocols[this] ?: error("$this is not connected through a protocol")

/**
 * JvmName keeps this getter from clashing with getProtocol() on the JVM.
 */
val ClientAppSession.protocol: IProtocol
  @JvmName("protocolOf") get() = getProtocol()

/** The protocol model of a client's session, made on first request. */
fun getProtocolModel(session: ClientProjectSession): ProtocolModel = models.getOrPut(session.appSession) { ProtocolModel() }

val ClientProjectSession.protocolModel: ProtocolModel
  @JvmName("protocolModelOf") get() = getProtocolModel(this)
