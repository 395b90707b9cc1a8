package com.jetbrains.rdserver.sshAgentProxy

/**
 * Agent endpoints as Windows named pipes (\\.\pipe\<key>). Serving a named pipe needs the Windows API, which the JDK
 * does not offer: on Windows this backend cannot forward the agent, and says so when an endpoint is made.
 */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  /**
   * Always false: no pipe is ever made here, so no key is taken.
   */
  override fun exists(key: String): Boolean = false

  override fun generateKey(): String = "ssh-agent-" + java.util.UUID.randomUUID()

  override fun create(key: String): SshAgentIpc = throw UnsupportedOperationException("Serving the named pipe $key needs the Windows API")
}
