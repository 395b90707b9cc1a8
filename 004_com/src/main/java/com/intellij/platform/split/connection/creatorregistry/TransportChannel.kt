package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.core.protocol.messages.TransportMessage
import kotlinx.coroutines.channels.Channel

/** The control messages a client sends over its transport ([outgoing]) and those it gets back ([incoming]). */
class TransportChannel {
  val outgoing: Channel<TransportMessage> = Channel(Channel.UNLIMITED)
  val incoming: Channel<TransportMessage> = Channel(Channel.UNLIMITED)

  fun send(message: TransportMessage) {
    // Capacity is unlimited, so trySend fails only on a closed channel; getOrThrow then throws.
    outgoing.trySend(message).getOrThrow()
  }
}
