package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

// Activates the allocation from a successful allocate response and passes the response on.
internal class TurnAllocateSuccessHandler(
    private val turnClient: TurnClient,
) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        // Terminates the lifetime of any earlier allocation before the response goes back to the
        // caller.
        turnClient.activateAllocationFromSuccessResponse(message)

        return message
    }
}
