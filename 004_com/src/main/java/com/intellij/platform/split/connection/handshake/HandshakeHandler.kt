package com.intellij.platform.split.connection.handshake

import com.intellij.platform.split.connection.creatorregistry.ClientState
import com.intellij.platform.split.connection.io.channel.ConnectionMessage
import com.intellij.platform.split.connection.io.channel.FrameChannel
import com.intellij.platform.split.connection.io.channel.frame.Frame

/** Writes the host's side of a handshake to the client over [channel]. */
internal class HandshakeHandler(private val channel: FrameChannel) {
  /**
   * Writes on the caller's thread and returns once the whole frame has been handed to the channel.
   */
  fun send(message: ConnectionMessage) = channel.writeFrame(message.toFrame())

  /** Tells the client that its session is ready. */
  fun handshake(context: ClientState) = channel.writeFrame(Frame(HANDSHAKE, context.getSessionId().encodeToByteArray()))

  companion object {
    // Must stay apart from the handshake types 10–12 and the message types 1 and 2 on the same
    // channel.
    const val HANDSHAKE = 13
  }
}
