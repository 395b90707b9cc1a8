/*
 * Serves ssh agent connections on a Unix domain socket file: open binds a server channel at the
 * key's path and must come before accept, which wraps each accepted channel as a pair of streams.
 */
package com.jetbrains.rdserver.sshAgentProxy

import jdk.net.ExtendedSocketOptions
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path

/** Agent endpoints as Unix domain sockets: the key is the socket file's path (what SSH_AUTH_SOCK names). */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  /**
   * Each call makes a fresh temp folder, so the socket path inside it is unused.
   */
  override fun generateKey(): String = Files.createTempDirectory("ssh-agent").resolve("agent.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)

  private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
    private var server: ServerSocketChannel? = null

    @Volatile
    override var requesterProcessInfo: String? = null
      private set

    override val isOpen: Boolean get() = server?.isOpen == true

    override fun open() {
      server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(key))
    }

    override fun accept(): SshAgentIpc.Streams {
      val channel = checkNotNull(server) { "Not open" }.accept()
      // Read for each connection; where SO_PEERCRED cannot be read, the failure is swallowed and
      // the value is null, otherwise it is user:group.
      requesterProcessInfo = runCatching { channel.getOption(ExtendedSocketOptions.SO_PEERCRED) }.getOrNull()?.let { "${it.user().name}:${it.group().name}" }
      return SshAgentIpc.Streams(Channels.newInputStream(channel), Channels.newOutputStream(channel), channel)
    }

    override fun close() {
      server?.close()
    }

    override fun cleanup() {
      // Closing the channel leaves the socket file behind; a missing file is no error.
      Files.deleteIfExists(Path.of(key))
    }
  }
}
