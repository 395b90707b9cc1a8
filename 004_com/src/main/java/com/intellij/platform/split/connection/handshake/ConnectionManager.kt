package com.intellij.platform.split.connection.handshake

import com.intellij.platform.split.connection.bandwidth.CancelledValue
import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectionException
import com.intellij.platform.split.connection.bandwidth.ConnectionStatus
import com.intellij.platform.split.connection.io.channel.FrameChannel
import com.intellij.platform.split.connection.io.channel.frame.Frame
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.channels.Channel
import java.nio.channels.ClosedChannelException
import java.util.concurrent.atomic.AtomicReference
import com.intellij.platform.split.connection.bandwidth.ConnectionState as TransportState

/**
 * The host side of one client's handshake over [channel]: the client asks to join a session, the host decides
 * ([decision]), the session's projects are sent, and once the client has taken them the session is prepared. The
 * connection's state changes go out through [outgoing].
 */
internal class ConnectionManager(
  val name: String,
  private val channel: FrameChannel,
  private val sessionId: String,
  private val decision: suspend (sessionId: String) -> ConnectionStatus,
) {
  val handler: HandshakeHandler = HandshakeHandler(channel)
  val outgoing: Channel<TransportState> = Channel(Channel.UNLIMITED)
  /**
   * Every handshake starts idle.
   */
  val state: AtomicReference<ConnectionState> = AtomicReference(IdleState)
  val connected: Property<Boolean> = Property(false)

  fun sessionId(): String = sessionId

  /** The session the client asks to join. */
  fun fetchRequest(): String = readFrame(REQUEST).payload.decodeToString()

  /**
   * The match is exact: a client may join only this manager's own session.
   */
  fun isAcceptable(request: String): Boolean = request == sessionId

  /** Waits for the host's decision; anything but [ConnectionStatus.ACCEPTED] ends the handshake. */
  suspend fun awaitAccept(sessionId: String) {
    val status = decision(sessionId)
    // The exception carries the status, so the caller can tell a wrong password from a decline.
    if (status != ConnectionStatus.ACCEPTED) throw ConnectionException(status)
  }

  /**
   * The projects travel as the payload of a single PENDING frame.
   */
  fun sendPending(sessionId: String, projects: ByteArray) = channel.writeFrame(Frame(PENDING, projects))

  /** Waits until the client has taken the pending session. */
  fun awaitClose() {
    // Blocks until the next frame is read. Any frame other than TAKEN fails in readFrame.
    readFrame(TAKEN)
  }

  /**
   * Marks the session up; listeners of connected hear true.
   */
  fun prepare(sessionId: String) = connected.set(true)

  suspend fun fail(error: Throwable) {
    // The final state goes out before the channel closes, so whoever reads outgoing learns why it
    // ended. outgoing is unlimited, so this does not suspend.
    outgoing.send(CancelledValue(error))
    channel.channel.close()
  }

  suspend fun closeOnIoError() {
    // An I/O error ends the connection as closed rather than cancelled.
    outgoing.send(ClosedState)
    channel.channel.close()
  }

  private fun readFrame(type: Int): Frame {
    // A channel that ended before a frame began becomes ClosedChannelException, so callers treat
    // it like any other I/O end.
    val frame = channel.readFrameOf() ?: throw ClosedChannelException()
    // A frame of an unexpected type breaks the protocol and throws IllegalArgumentException.
    require(frame.type == type) { "$name: frame of type ${frame.type} where $type was expected" }
    return frame
  }

  companion object {
    /**
     * These frame types share one channel with the message types 1 and 2 and with HANDSHAKE 13, so
     * all must stay distinct.
     */
    const val REQUEST = 10
    const val PENDING = 11
    const val TAKEN = 12

    /**
     * The full name reaches the top-level IdleState that this property would otherwise shadow.
     */
    val IdleState: ConnectionState get() = com.intellij.platform.split.connection.handshake.IdleState
  }
}
