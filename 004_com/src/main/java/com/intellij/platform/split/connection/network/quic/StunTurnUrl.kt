package com.intellij.platform.split.connection.network.quic

/** The address of a STUN or TURN server; without a port the protocol's standard one is meant. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol(val defaultPort: Int) { STUN(3478), TURN(3478), TURNS(5349) }

  val portNotNull: Int get() = port ?: protocol.defaultPort

  /**
   * TURNS with host "relay" and no port prints "turns:relay:5349".
   */
  override fun toString(): String = "${protocol.name.lowercase()}:$host:$portNotNull"
}
