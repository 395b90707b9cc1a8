@file:JvmName("ProtocolModels")

package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.ProtocolModel
import java.util.WeakHashMap

/**
 * Weak keys: a session's model goes away once the session is no longer referenced. Lookup and
 * creation share one lock, so concurrent first calls get the same model.
 */
private val models = WeakHashMap<ClientProjectSession, ProtocolModel>()

/** The protocol model shared with the client of this project session, one per session. */
val ClientProjectSession.protocolModel: ProtocolModel
  get() = synchronized(models) { models.getOrPut(this) { ProtocolModel() } }
