package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

// Hands the error response message back unchanged.
internal class TurnDefaultErrorResponseHandler : suspend (Message) -> Message {
  /**
   * The error is returned, not thrown, leaving its judgement to the caller.
   */
  override suspend fun invoke(message: Message): Message {
    return message
  }
}
