package com.intellij.platform.split.connection.io.channel.frame

/** One unit of the framed channel protocol: a [type] and its [payload]. */
class Frame(val type: Int, val payload: ByteArray) {
  /**
   * Shows the payload's size, not its bytes.
   */
  override fun toString(): String = "Frame(type=$type, ${payload.size} bytes)"
}
