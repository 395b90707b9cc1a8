package com.intellij.platform.split.connection.io.channel

import com.intellij.platform.split.connection.io.channel.frame.Frame

/** A message of the handshake; it travels as one frame of its own [type]. */
sealed class ConnectionMessage(val type: Int) {
  abstract val payload: ByteArray

  fun toFrame(): Frame = Frame(type, payload)

  companion object {
    // These share the frame type space with the handshake's types 10 to 13.
    const val EMPTY = 1
    const val AUTH = 2
  }
}
