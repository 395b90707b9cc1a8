/*
 * Acts as a suspend callback for a create-permission success response. It updates the client's
 * permissions for the peer address given at construction, ignoring the response contents.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

// Records the peer permission once the create-permission request succeeded.
internal class TurnCreatePermissionSuccessHandler(
    private val turnClient: TurnClient,
    private val transportPeerAddress: TransportAddress,
) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        turnClient.updatePeerPermissions(transportPeerAddress)

        // Returned as-is, so any caller chaining on the result still gets the original response.
        return message
    }
}
