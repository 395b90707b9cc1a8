package com.intellij.platform.split.connection.creatorregistry

/** A client connected through a transport endpoint. */
class ClientState(private val name: String, private val transport: ClientTransport) {
  fun getName(): String = name

  fun getTransport(): ClientTransport = transport

  override fun toString(): String = name
}
