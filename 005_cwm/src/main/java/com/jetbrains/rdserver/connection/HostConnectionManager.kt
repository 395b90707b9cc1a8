package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import java.util.concurrent.ConcurrentHashMap

/** The connections of the clients of this host, by client id. */
class HostConnectionManager {
  private val connections = ConcurrentHashMap<ClientId, ClientConnection>()

  /** Keeps the connection of a client that connected. */
  fun register(clientId: ClientId, connection: ClientConnection) {
    // A client registering again replaces its earlier connection.
    connections[clientId] = connection
  }

  fun clientConnections(): ClientConnections = ClientConnections()

  /** What the host knows of the installation a connection comes from. */
  fun installInfo(connectionInfo: ConnectionInfo): InstallInfo = InstallInfo(connectionInfo.installId)

  inner class ClientConnections {
    fun forClient(clientId: ClientId): ClientChannel =
      ClientChannel(connections[clientId] ?: throw IllegalStateException("Client ${clientId.value} is not connected"))
  }

  /** The channel of one client; its connection carries it. */
  class ClientChannel(private val connection: ClientConnection) {
    /**
     * Returns itself, as the connection carries the channel.
     */
    fun channel(): ClientChannel = this

    fun connection(): ClientConnection = connection
  }

  /** A client installation, known to statistics only by an anonymized id. */
  class InstallInfo(private val installId: String?) {
    /**
     * Treated as unsigned, so a hash of -1 becomes "ffffffff"; null stays null.
     */
    fun anonymizedInstallId(): String? = installId?.let { Integer.toHexString(it.hashCode()) }
  }
}
