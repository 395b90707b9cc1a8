package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** The transport endpoints a client may connect through; [connect] tries them all and keeps the first that works. */
interface CreatorRegistry {
  fun getCreators(): List<TransportEndpoint>

  /**
   * Adds one more endpoint for connect to try.
   */
  fun addCreator(creator: TransportEndpoint)

  fun addCreators(creators: List<TransportEndpoint>)

  fun getCreatorsByType(transportType: TransportType): List<TransportEndpoint>

  /**
   * Suspends while the endpoints are tried, and returns the client state of the one that
   * connected.
   */
  suspend fun connect(transportLifetime: Lifetime): ClientState
}
