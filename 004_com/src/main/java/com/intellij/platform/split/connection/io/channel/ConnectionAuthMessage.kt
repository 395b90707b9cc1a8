package com.intellij.platform.split.connection.io.channel

import com.intellij.platform.split.connection.bandwidth.ConnectionStatus

/** The host's answer to a connection request: its [status] (one byte, the status's ordinal) and [data]. */
class ConnectionAuthMessage(val status: ConnectionStatus, val data: ByteArray) : ConnectionMessage(AUTH) {
  /**
   * The status goes as its ordinal in one byte, so reordering ConnectionStatus changes what is
   * sent; ACCEPTED is 0.
   */
  override val payload: ByteArray get() = byteArrayOf(status.ordinal.toByte()) + data
}
