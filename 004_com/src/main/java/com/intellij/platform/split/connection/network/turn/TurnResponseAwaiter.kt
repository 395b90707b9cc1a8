/*
 * Adapts a pending response future into a suspending function that waits for the message and
 * returns it.
 */
package com.intellij.platform.split.connection.network.turn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import org.ice4j.message.Message
import java.util.concurrent.CompletableFuture

internal class TurnResponseAwaiter(private val responseFuture: CompletableFuture<Message>) : suspend (CoroutineScope) -> Message {
  override suspend fun invoke(scope: CoroutineScope): Message {
    // If the future completes exceptionally, await throws that failure here.
    return responseFuture.await()
  }
}
