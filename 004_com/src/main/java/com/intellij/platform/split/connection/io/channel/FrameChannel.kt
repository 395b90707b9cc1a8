package com.intellij.platform.split.connection.io.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.io.channel.frame.Frame
import com.intellij.platform.split.connection.support.Named
import kotlinx.coroutines.channels.Channel
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel

/**
 * Frames over a byte channel: each frame is its type and payload length (two ints) followed by the payload.
 * Frames read are handed on through [outgoing], read errors through [errors].
 */
internal class FrameChannel(override val name: String, val channel: ByteChannel) : Named {
  class Queue<T> {
    val channel: Channel<T> = Channel(Channel.UNLIMITED)
  }

  val outgoing: Queue<Frame> = Queue()
  val errors: Queue<Throwable> = Queue()

  /** Reads the next frame; null when the channel ended before one began. */
  fun readFrameOf(): Frame? {
    // The header holds the type, then the length, four bytes each, in ByteBuffer's default
    // big-endian order.
    val header = ByteBuffer.allocate(8)
    // The channel may end cleanly only before the first header byte. An end inside the header
    // throws EOFException.
    if (!readFully(header, allowEnd = true)) return null
    header.flip()
    val type = header.getInt()
    val length = header.getInt()
    // Lengths that are negative or over 16 MiB are refused before any buffer is allocated for
    // them.
    require(length in 0..MAX_FRAME) { "$name: bad frame length $length" }
    val payload = ByteBuffer.allocate(length)
    readFully(payload, allowEnd = false)
    return Frame(type, payload.array())
  }

  /** Writes [frame] to the channel. */
  fun writeFrame(frame: Frame) {
    // Type 2 with a 3-byte payload gives 11 bytes: 00 00 00 02, then 00 00 00 03, then the
    // payload.
    val buffer = ByteBuffer.allocate(8 + frame.payload.size).putInt(frame.type).putInt(frame.payload.size).put(frame.payload)
    buffer.flip()
    // A write may take only part of the buffer, so it loops until everything is out.
    while (buffer.hasRemaining()) channel.write(buffer)
  }

  fun sendFrame(frame: Frame) {
    outgoing.channel.trySend(frame)
  }

  fun sendError(error: Throwable) {
    errors.channel.trySend(error)
  }

  private fun readFully(buffer: ByteBuffer, allowEnd: Boolean): Boolean {
    while (buffer.hasRemaining()) {
      // read returns -1 at the end of the stream. A return of 0 just loops again.
      if (channel.read(buffer) < 0) {
        // A clean end is allowed only when nothing of this buffer has been read yet.
        if (allowEnd && buffer.position() == 0) return false
        throw EOFException("$name: channel ended inside a frame")
      }
    }
    return true
  }

  companion object {
    /**
     * 16 MiB is 16,777,216 bytes.
     */
    const val MAX_FRAME = 16 * 1024 * 1024
    val logger: Logger = Logger.getInstance(FrameChannel::class.java)
  }
}
