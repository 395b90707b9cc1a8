package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.service
import com.jetbrains.rdserver.ports.ServerPort
import java.net.InetAddress
import java.net.ServerSocket

/** Application service of the unattended (remote-development host) mode: the socket clients connect to. */
class UnattendedModeManagerImpl {
  var isUnattendedMode: Boolean = false
    private set

  private var serverSocket: ServerSocket? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /** Opens the host's listening socket on [address] and [port]. */
  fun initUnattendedMode(address: InetAddress?, port: ServerPort) {
    // A second call throws IllegalStateException, even with other arguments, so the socket is
    // opened once.
    check(serverSocket == null) { "Unattended mode is initialized already" }
    serverSocket = port.bind(address)
  }

  /** The link a client connects with, once the socket is open. */
  fun remoteDevDirectLink(): String? {
    val socket = serverSocket ?: return null
    val host = socket.inetAddress.takeUnless { it.isAnyLocalAddress } ?: InetAddress.getLoopbackAddress()
    return "tcp://${host.hostAddress}:${socket.localPort}"
  }

  companion object {
    /** Set where the host is started for projects that are trusted without asking. */
    @JvmStatic
    var shouldTrustAllProjects: Boolean = false

    @JvmStatic
    fun getInstance(): UnattendedModeManagerImpl = service()

    /** "true"/"false" and "1"/"0" (any case); null for anything else. */
    fun String?.toBooleanWithNumerics(): Boolean? = when (this?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
