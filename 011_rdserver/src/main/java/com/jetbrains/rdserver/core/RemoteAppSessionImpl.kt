package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.impl.DefaultProjectListener
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lifecycle.ProjectCreatedListener

/**
 * The session of a client connected through [protocol]: it lasts as long as the protocol, and follows the default
 * project too once that is made.
 */
class RemoteAppSessionImpl(clientId: ClientId, kind: ClientKind, protocol: IProtocol) : ClientAppSession(clientId, kind) {
  /**
   * Nested in the protocol's lifetime, so it ends when the protocol does, and it can also end
   * earlier on its own.
   */
  val lifetime: LifetimeDefinition = protocol.lifetime.createNested()

  init {
    bindProtocol(protocol)
    val connection = ApplicationManager.getApplication().messageBus.connect()
    connection.subscribe(DefaultProjectListener.TOPIC, ProjectCreatedListener(this, lifetime))
    // Disconnecting when the lifetime ends stops default-project events for a session that is
    // gone.
    lifetime.onTermination { connection.disconnect() }
  }
}
