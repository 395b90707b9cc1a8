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

  override val localAddress: InetSocketAddress get() = socket.localSocketAddress as InetSocketAddress

  private val reader = thread(isDaemon = true, name = "UDP reader $localAddress") {
    val buffer = ByteArray(MAX_PACKET)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: SocketException) {
        break
      }
      val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      for (handler in handlers[packet.socketAddress as InetSocketAddress].orEmpty()) {
        try {
          handler(data)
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

  companion object {
    const val MAX_PACKET = 65_535
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }
}
