/*
 * Waits for a transfer future to finish, exposed as a suspending function of a CoroutineScope.
 */
package com.jetbrains.thinclient.actions.internal

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

// Suspends until the given transfer future completes.
internal class FrontendFileTransferSimulationTransferAwaiter(
  private val future: CompletableFuture<Unit>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The await extension suspends without blocking the thread and rethrows the future's exception
    // if the future fails.
    future.await()
  }
}
