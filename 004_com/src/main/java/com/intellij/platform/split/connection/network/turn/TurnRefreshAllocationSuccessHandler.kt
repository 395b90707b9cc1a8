/*
 * On a successful refresh response, reads the lifetime attribute, hands it to the client's
 * allocation lifetime update, then returns the same message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

internal class TurnRefreshAllocationSuccessHandler(private val client: TurnClient) : suspend (Message) -> Message {
  override suspend fun invoke(message: Message): Message {
    val lifetime = TurnAttributeCollector.getLifetime(message)
    client.updateAllocationLifetime(lifetime)
    return message
  }
}
