/*
 * Shares one UDP socket among listeners keyed by remote address. A daemon thread receives each
 * packet, copies its bytes and routes them to the handlers registered for that exact sender, or,
 * when there are none, to every catch-all handler. Each registration lasts as long as its lifetime
 * and removes itself when that ends. Ending the socket's own lifetime closes the socket, which
 * stops the reader, and then waits for the thread to finish.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** A UDP socket bound to [bindAddress] whose reader thread hands each packet to the handlers of its sender; closed with [lifetime]. */
class DatagramSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress) : IDatagramSocketWrapper {
  private val socket = DatagramSocket(bindAddress)
  private val handlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remainingHandlers = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress get() = socket.localSocketAddress as InetSocketAddress

  private val reader = thread(isDaemon = true, name = "UDP reader $localAddress") {
    val buffer = ByteArray(MAX_PACKET)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: SocketException) {
        // Closing the socket on termination makes receive throw, and that ends the loop.
        break
      }
      // The receive buffer is reused for every packet, so handlers get a copy sized to this packet
      // alone.
      val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      val sender = packet.socketAddress as InetSocketAddress
      val listeners = handlers[sender].orEmpty()
      // Catch-all handlers see only packets from senders with no handler. A sender whose list has
      // emptied after its lifetimes ended falls back to them too.
      val calls = if (listeners.isNotEmpty()) listeners.map { { it(data) } } else remainingHandlers.map { { it(sender, data) } }
      for (call in calls) {
        try {
          call()
        }
        catch (t: Throwable) {
          logger.warn("packet handler of $localAddress failed", t)
        }
      }
    }
  }

  init {
    lifetime.onTermination {
      socket.close()
      ThreadUtil.gracefullyJoinThread(reader)
    }
  }

  override fun send(data: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(data, data.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val list = handlers.computeIfAbsent(address) { CopyOnWriteArrayList() }
    lifetime.bracketIfAlive({ list.add(handler) }, { list.remove(handler) })
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    lifetime.bracketIfAlive({ remainingHandlers.add(handler) }, { remainingHandlers.remove(handler) })
  }

  companion object {
    const val MAX_PACKET = 65_535
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }
}
