package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.XorPeerAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds

/** A TURN client and a TURN server answering on this machine's loopback address. */
class TurnClientTest {
  /**
   * JUnit Jupiter creates a new instance per test method by default, so each test gets its own
   * lifetime, server socket and server thread.
   */
  private val lifetime = LifetimeDefinition()
  private val stack = StunStack()
  private val server = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
  /**
   * relayed and peer are only addresses carried in messages; nothing listens on them.
   */
  private val relayed = TransportAddress("127.0.0.1", 49152, Transport.UDP)
  private val peer = TransportAddress("127.0.0.1", 40000, Transport.UDP)
  /**
   * Read by the server thread on each refresh request and set by the test thread before it calls
   * refreshAllocation.
   */
  private var refreshLifetime = 600

  init {
    // grants each request, but refuses permissions and channels for peers on port 9
    thread(isDaemon = true) {
      val buffer = ByteArray(2048)
      while (true) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
          server.receive(packet)
        }
        catch (e: SocketException) {
          break
        }
        val request = Message.decode(packet.data, 0, packet.length) as Request
        // getAddress takes the request's transaction id because the peer address is XOR-encoded
        // with it.
        val refused = (request.getAttribute(org.ice4j.attribute.Attribute.XOR_PEER_ADDRESS) as? XorPeerAddressAttribute)
                        ?.getAddress(request.transactionID)?.port == 9
        val response = when {
          // Refusal is checked before the message type, so any request naming a peer on port 9
          // gets a ChannelBind error response with 403 Forbidden.
          refused -> MessageFactory.createChannelBindErrorResponse(ErrorCodeAttribute.FORBIDDEN)
          request.messageType == Message.ALLOCATE_REQUEST ->
            MessageFactory.createAllocationResponse(request, TransportAddress(packet.socketAddress as InetSocketAddress, Transport.UDP), relayed, 600)
          request.messageType == Message.REFRESH_REQUEST -> MessageFactory.createRefreshResponse(refreshLifetime)
          request.messageType == Message.CREATEPERMISSION_REQUEST -> MessageFactory.createCreatePermissionResponse()
          else -> MessageFactory.createChannelBindResponse()
        }
        // Copying the request's transaction id lets the client match this answer to its request.
        response.transactionID = request.transactionID
        val bytes = response.encode(stack)
        server.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
      }
    }
  }

  private fun client(serverAddress: InetSocketAddress = server.localSocketAddress as InetSocketAddress) =
    TurnClient(lifetime, TurnDatagramSocketWrapper(DatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))), serverAddress,
               requestTimeout = 2_000.milliseconds)

  @AfterEach
  fun close() {
    lifetime.terminate()
    server.close()
    stack.shutDown()
  }

  @Test
  fun allocatesRelaysToPeersAndDeletesTheAllocation() = runBlocking {
    val client = client()
    val allocation = client.allocate()
    assertEquals(relayed, allocation.relayedAddress)
    assertEquals(client.socket.socket.localAddress.port, allocation.mappedAddress.port)
    assertFalse(allocation.isRefreshRequired)

    client.createPermission(peer)
    assertTrue(client.hasPermission(peer))
    // 0x4001 lies in the range TURN allows for channel numbers, 0x4000 to 0x7FFF.
    client.channelBind(0x4001.toChar(), peer)
    val channel = client.socket.peersByChannel.getValue(0x4001.toChar())
    assertEquals(ChannelState.ACTIVE, channel.state.get())
    assertEquals(40000, channel.peerAddress.port)
    assertFalse(channel.isRefreshRequired)

    // an allocation is refreshed in its last minute
    client.updateAllocationLifetime(30)
    assertTrue(allocation.isRefreshRequired)
    // A refresh answered with lifetime 0 deletes the allocation in TURN; the client is expected to
    // drop it and terminate its lifetime.
    refreshLifetime = 0
    client.refreshAllocation()
    assertNull(client.getActiveAllocationOrNull())
    assertTrue(allocation.lifetime.isNotAlive)
  }

  @Test
  fun refusedAndUnansweredRequestsFail() = runBlocking {
    val client = client()
    val refused = TransportAddress("127.0.0.1", 9, Transport.UDP)
    // assertThrows takes a lambda that can't suspend, so the suspending call gets its own
    // runBlocking inside the outer one.
    val error = assertThrows<TurnError> { runBlocking { client.channelBind(0x4002.toChar(), refused) } }
    assertTrue(error.message!!.contains("403"), error.message)
    // The channel entry exists before the request is answered and stays PENDING after the 403.
    assertEquals(ChannelState.PENDING, client.socket.peersByChannel.getValue(0x4002.toChar()).state.get())
    // The failed bind must not leave a permission behind for the refused peer.
    assertFalse(client.hasPermission(refused))

    // The bound socket never replies, so allocate waits out the two-second requestTimeout and
    // fails with TurnError; use closes the socket afterwards.
    DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { silent ->
      val unanswered = client(silent.localSocketAddress as InetSocketAddress)
      assertThrows<TurnError> { runBlocking { unanswered.allocate() } }
    }
    // Ends the block with Unit so the test method returns Unit, since JUnit Jupiter does not run
    // test methods that return a value.
    Unit
  }
}
