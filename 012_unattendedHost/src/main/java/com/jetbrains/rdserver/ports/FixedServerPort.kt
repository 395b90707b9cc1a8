package com.jetbrains.rdserver.ports

import java.net.InetAddress
import java.net.ServerSocket

/** A port given on the command line: the host listens on exactly this one. */
class FixedServerPort(val port: Int) : ServerPort {
  /**
   * A backlog of 0 asks for the platform's default queue length. Port 0 lets the system pick a
   * free port.
   */
  override fun bind(address: InetAddress?): ServerSocket = ServerSocket(port, 0, address)

  override fun toString(): String = port.toString()
}
