package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.support.Endpoint
import com.intellij.platform.split.connection.support.describe
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.BlockingDeque

/**
 * A transport over one QUIC stream: what is written to [byteChannel] waits in [toSendQueue], what comes in lands in
 * [receivedQueue], and [wakeupQueue] wakes the thread that drives the connection.
 */
abstract class QuicStreamTransport : Endpoint {
  /**
   * The logger is named after the concrete subclass.
   */
  protected val logger: Logger = Logger.getInstance(javaClass)

  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>

  protected fun stateChangeMessage(previous: ConnectionState?, current: ConnectionState): String = "$name: ${describe(previous, current)}"

  override val byteChannel: ByteChannel = object : ByteChannel {
    private var current: ByteBuffer? = null

    // The transport counts as open while the connection is not in a final state.
    override fun isOpen(): Boolean = LockedProperty.isRunning(connected)

    override fun close() {
      // The close is marked first, then the driver thread is woken so that it sees the close.
      connected.trySetValue(ClosedState)
      wakeupQueue.add(true)
    }

    override fun write(src: ByteBuffer): Int {
      // The bytes are copied, so the caller may reuse src once write returns. The whole of src is
      // always taken.
      val bytes = ByteArray(src.remaining()).also { src.get(it) }
      toSendQueue.add(bytes)
      // Wakes the driver so the queued bytes are sent.
      wakeupQueue.add(true)
      return bytes.size
    }

    /** Reads what has come in; 0 when nothing waits, -1 once the stream ended and all was read. */
    override fun read(dst: ByteBuffer): Int {
      // What is left of a partly read chunk comes first, then the next queued chunk.
      val buffer = current?.takeIf { it.hasRemaining() }
                   ?: receivedQueue.poll()?.let(ByteBuffer::wrap)?.also { current = it }
                   ?: return if (isOpen) 0 else -1
      val count = minOf(dst.remaining(), buffer.remaining())
      // slice leaves the chunk's position alone, and limit cuts it to what fits in dst. With 10
      // bytes left and 4 free in dst, 4 are copied and the position moves by 4.
      dst.put(buffer.slice().limit(count) as ByteBuffer)
      buffer.position(buffer.position() + count)
      return count
    }
  }
}
