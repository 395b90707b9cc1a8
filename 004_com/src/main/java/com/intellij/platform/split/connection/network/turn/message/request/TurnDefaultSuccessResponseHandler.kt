package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

// Hands the success response message back unchanged.
internal class TurnDefaultSuccessResponseHandler : suspend (Message) -> Message {
  /**
   * Reads no attributes, so unlike the refresh handlers nothing can throw here.
   */
  override suspend operator fun invoke(message: Message): Message {
    return message
  }
}
