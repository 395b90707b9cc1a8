package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.net.InetSocketAddress

/**
 * The README's example: allocates a relay address on the TURN server `host:port` (one that asks for no credentials),
 * gives the peer `host:port` a permission and a channel through it and refreshes the allocation, printing each step.
 */
object TurnExample {
  @JvmStatic
  fun main(args: Array<String>) = runBlocking {
    require(args.size == 2) { "usage: TurnExample <TURN server host:port> <peer host:port>" }
    // Splitting at the last colon lets the host part itself contain colons.
    val (server, peer) = args.map { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
    val lifetime = LifetimeDefinition()
    try {
      // Port 0 lets the system pick any free local port.
      val socket = DatagramSocketWrapper(lifetime, InetSocketAddress(server.address, 0))
      val client = TurnClient(lifetime, TurnDatagramSocketWrapper(socket), server)
      val allocation = client.allocate()
      println("allocated ${allocation.relayedAddress} for ${allocation.mappedAddress}")
      val peerAddress = TransportAddress(peer, Transport.UDP)
      client.createPermission(peerAddress)
      println("permission for $peerAddress")
      client.channelBind(FIRST_CHANNEL, peerAddress)
      println("channel ${FIRST_CHANNEL.code.toString(16)} bound to $peerAddress")
      client.refreshAllocation()
      println("allocation refreshed")
    }
    finally {
      // Ends the socket, the client and the allocation together, also when a step throws.
      lifetime.terminate()
    }
  }

  /**
   * 0x4000 is the lowest channel number TURN allows.
   */
  private const val FIRST_CHANNEL = '\u4000'
}
