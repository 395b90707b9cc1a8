package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.support.Named
import com.jetbrains.rd.util.lifetime.Lifetime

interface TransportEndpoint : Named {
  override fun getName(): String

  fun getTransportType(): TransportType

  suspend fun connect(transportLifetime: Lifetime): ClientState?
}
