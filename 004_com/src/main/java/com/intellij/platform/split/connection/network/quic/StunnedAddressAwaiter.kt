package com.intellij.platform.split.connection.network.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture

// Waits for the first address a STUN server reports (null when every server failed).
internal class StunnedAddressAwaiter(
  private val stunFuture: CompletableFuture<InetSocketAddress?>,
) : suspend (CoroutineScope) -> InetSocketAddress? {
  /**
   * Suspends until the future completes. A failed future rethrows its exception here, and the
   * scope is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): InetSocketAddress? = stunFuture.await()
}
