package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/** A UDP socket shared by several protocols: each listens to the packets of the address it talks to. */
interface IDatagramSocketWrapper {
  /**
   * The address the socket is bound to, with its actual port.
   */
  val localAddress: InetSocketAddress

  /**
   * Each call sends one datagram to the given address; the data is not split.
   */
  fun send(data: ByteArray, address: InetSocketAddress)

  /** Hands [handler] every packet that comes from [address] while [lifetime] lasts. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Hands [handler] every packet whose sender no one listens to, while [lifetime] lasts. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
}
