package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.core.protocol.messages.ControlMessages
import com.intellij.platform.split.connection.core.protocol.messages.TransportMessage

/** A client connected through a transport endpoint, with the control channel of its session. */
class ClientState(
  private val name: String,
  private val transport: ClientTransport,
  private val sessionId: String = name,
  private val channel: TransportChannel = TransportChannel(),
  private val projectModel: ProjectModel = ProjectModel(),
) {
  fun projectModel(): ProjectModel = projectModel

  fun getName(): String = name

  fun getTransport(): ClientTransport = transport

  /**
   * This equals the client's name unless it was given separately.
   */
  fun getSessionId(): String = sessionId

  fun getChannel(): TransportChannel = channel

  /** Asks the other side to confirm the session and waits for its answer. */
  suspend fun requestVerification(): TransportMessage {
    // outgoing is unlimited, so this send never suspends.
    channel.send(ControlMessages.verify(sessionId))
    // This returns the next incoming message of any type and suspends until one arrives. The
    // caller checks whether it is a VerificationReply.
    return channel.incoming.receive()
  }

  override fun toString(): String = name
}
