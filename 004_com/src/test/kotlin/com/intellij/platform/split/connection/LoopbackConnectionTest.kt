/*
 * Checks frame exchange and connection teardown over a real TCP connection on 127.0.0.1. Each test
 * gets a connected pair of socket channels from withLoopbackPair. One test sends frames through
 * one FrameChannel and reads them through another. One writes hand-built broken headers straight
 * to the socket. The last runs runConnect over an Endpoint that wraps the client socket, and waits
 * for it to return once the endpoint's connected property turns to ClosedState.
 */
package com.intellij.platform.split.connection

import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectedState
import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.creatorregistry.ClientState
import com.intellij.platform.split.connection.creatorregistry.ClientTransport
import com.intellij.platform.split.connection.creatorregistry.runConnect
import com.intellij.platform.split.connection.io.channel.FrameChannel
import com.intellij.platform.split.connection.io.channel.frame.Frame
import com.intellij.platform.split.connection.support.Endpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.EOFException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/** Two ends of a real TCP connection on this machine's loopback address. */
class LoopbackConnectionTest {
  /**
   * Binding to port 0 lets the system pick a free port, so tests never clash. The nested use
   * blocks close the accepted channel, then the client, then the server, whether block returns or
   * throws. SocketChannel.open(address) blocks until the connection is made, so accept finds it
   * already queued.
   */
  private fun <T> withLoopbackPair(block: (SocketChannel, SocketChannel) -> T): T =
    ServerSocketChannel.open().use { server ->
      server.bind(InetSocketAddress("127.0.0.1", 0))
      SocketChannel.open(server.localAddress).use { client -> server.accept().use { accepted -> block(client, accepted) } }
    }

  @Test
  fun framesCrossTheConnectionAndTheEndIsSeen(): Unit = withLoopbackPair { client, accepted ->
    val sender = FrameChannel("client", client)
    val receiver = FrameChannel("host", accepted)
    sender.writeFrame(Frame(7, "hello".toByteArray()))
    // A frame with an empty payload still arrives as a frame of its own, which is different from
    // the end of the stream.
    sender.writeFrame(Frame(8, ByteArray(0)))
    val first = receiver.readFrameOf()!!
    assertEquals(7, first.type)
    assertArrayEquals("hello".toByteArray(), first.payload)
    assertEquals(0, receiver.readFrameOf()!!.payload.size)
    // shutdownOutput ends the client's sending side without closing the socket; the stream now
    // ends on a frame boundary, and readFrameOf is expected to return null there rather than
    // throw.
    client.shutdownOutput()
    assertNull(receiver.readFrameOf())
  }

  @Test
  fun brokenFramesAreRefused(): Unit = withLoopbackPair { client, accepted ->
    client.write(ByteBuffer.allocate(8).putInt(1).putInt(-5).flip())
    assertThrows<IllegalArgumentException> { FrameChannel("host", accepted).readFrameOf() }
    client.write(ByteBuffer.allocate(10).putInt(1).putInt(100).put(1).put(2).flip())
    client.shutdownOutput()
    assertThrows<EOFException> { FrameChannel("host", accepted).readFrameOf() }
    // The lambda's last expression fixes T of withLoopbackPair, and assertThrows returns the
    // exception, so an explicit Unit keeps the result Unit as the function declares.
    Unit
  }

  @Test
  fun connectWaitsUntilTheTransportCloses(): Unit = withLoopbackPair { client, accepted ->
    val endpoint = object : Endpoint {
      override val name = "loopback"
      override val connected = LockedProperty()
      override val byteChannel = client
    }
    endpoint.connected.set(ConnectedState)
    runBlocking {
      // runConnect runs on Dispatchers.Default so the runBlocking thread stays free to close the
      // peer and change the state; withTimeout(5_000) fails the test after five seconds instead of
      // hanging if runConnect never returns.
      val closed = async(Dispatchers.Default) { withTimeout(5_000) { runConnect(ClientState("loopback", ClientTransport(endpoint))) } }
      accepted.close()
      // the peer's close shows as the end of the stream on this side
      assertEquals(-1, endpoint.byteChannel.read(ByteBuffer.allocate(1)))
      // Only this state change is expected to end runConnect, and its result's reason must name
      // the state.
      endpoint.connected.set(ClosedState)
      assertEquals("ClosedState", closed.await().reason)
    }
  }
}
