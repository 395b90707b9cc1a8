package com.intellij.platform.split.connection

/** The kind of transport a connection goes over; [getStringId] names it in logs and settings. */
enum class TransportType(private val stringId: String) {
  TCP("tcp"),
  QUIC("quic"),
  TURN("turn");

  /**
   * Returns the lowercase id, such as "quic" for QUIC, not the enum name.
   */
  fun getStringId(): String = stringId
}
