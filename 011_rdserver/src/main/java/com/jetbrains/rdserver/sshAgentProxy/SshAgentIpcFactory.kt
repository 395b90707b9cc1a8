package com.jetbrains.rdserver.sshAgentProxy

/** Makes the agent endpoints of one kind of system. */
interface SshAgentIpcFactory {
  /** Whether an endpoint of this key is there already (so it cannot be reused). */
  fun exists(key: String): Boolean

  /**
   * A key that create can use; each call gives a new one.
   */
  fun generateKey(): String

  fun create(key: String): SshAgentIpc
}
