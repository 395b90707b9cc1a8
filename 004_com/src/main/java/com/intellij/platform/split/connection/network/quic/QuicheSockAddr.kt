/*
 * Lays out an IP socket address in native memory for quiche: the family in host order, the port in
 * network order, then the address bytes. The bytes left unwritten stay zero.
 */
package com.intellij.platform.split.connection.network.quic

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A socket address in native memory as Linux lays out `sockaddr_in` and `sockaddr_in6`. */
class QuicheSockAddr(address: InetSocketAddress) {
  val nativeSize: Int = if (address.address is Inet4Address) 16 else 28

  private val memory = Memory(nativeSize.toLong()).also { memory ->
    val bytes = ByteBuffer.allocate(nativeSize)
    bytes.order(ByteOrder.nativeOrder()).putShort((if (nativeSize == 16) AF_INET else AF_INET6).toShort())
    // The port is written big-endian. A port above 32767 becomes a negative Short but keeps its
    // bit pattern, so 50000 is written as 0xC3 0x50.
    bytes.order(ByteOrder.BIG_ENDIAN).putShort(address.port.toShort())
    if (nativeSize == 28) bytes.putInt(0)
    bytes.put(address.address.address)
    memory.write(0, bytes.array(), 0, nativeSize)
  }

  val quicheSockAddr: Pointer get() = memory

  fun size(): Int = nativeSize

  companion object {
    const val AF_INET = 2
    const val AF_INET6 = 10
  }
}

val InetSocketAddress.quicheSockAddr: QuicheSockAddr get() = QuicheSockAddr(this)
