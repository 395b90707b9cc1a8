package com.jetbrains.rdserver.ports

import java.net.InetAddress
import java.net.ServerSocket

/** The port the host listens on for its clients. */
interface ServerPort {
  /** Opens the listening socket on [address] (every address when null). */
  fun bind(address: InetAddress?): ServerSocket
}
