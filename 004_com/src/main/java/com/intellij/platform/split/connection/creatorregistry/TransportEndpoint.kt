/*
 * Declares a named, typed transport endpoint that opens client connections.
 */
package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

interface TransportEndpoint {
  fun getName(): String

  fun getTransportType(): TransportType

  /**
   * Suspends while connecting under the given lifetime; may return no client state.
   */
  suspend fun connect(transportLifetime: Lifetime): ClientState?
}
