/*
 * Acts as a suspend callback for a channel-bind success response. It updates the client's record
 * for the channel number and peer address fixed at construction, then returns the response
 * unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState

import org.ice4j.TransportAddress
import org.ice4j.message.Message

// Marks the bound channel as active and refreshes its lifetime once the bind succeeded.
internal class TurnChannelBindSuccessHandler(
    private val turnClient: TurnClient,
    private val channelNumber: Char,
    private val peerAddress: TransportAddress,
) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        // The response body is not read; the record is found or created from the constructor
        // values alone.
        val channelInfo = turnClient.getOrPutChannelInfo(channelNumber, peerAddress)
        channelInfo.state.set(ChannelState.ACTIVE)
        channelInfo.updateChannelLifetimeFromNow()

        return message
    }
}
