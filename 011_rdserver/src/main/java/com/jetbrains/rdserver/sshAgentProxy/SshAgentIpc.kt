package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** The local endpoint (a socket or pipe named by [key]) where ssh clients on the backend find the forwarded agent. */
interface SshAgentIpc : Closeable {
  val key: String
  val isOpen: Boolean

  /** The user and group of the process behind the connection accepted last, where the system tells them. */
  val requesterProcessInfo: String?

  fun open()

  /** Waits for the next ssh client; throws a ClosedChannelException once the endpoint is closed. */
  fun accept(): Streams

  /** Removes what the endpoint left behind (a socket file). */
  fun cleanup()

  /**
   * Owns one accepted connection. Both streams use it, and closing this closes the connection they
   * share.
   */
  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val connection: Closeable) : Closeable {
    override fun close() = connection.close()
  }
}
