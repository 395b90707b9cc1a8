// Stand-in for the platform's ClientId: the id of the user (host or a connected client) on whose behalf code runs.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString(): String = "ClientId($value)"

  companion object {
    /** The id of the local (host) user. */
    @JvmStatic
    val localId: ClientId = ClientId("Host")

    private val currentId = ThreadLocal<ClientId?>()

    /** The client on whose behalf the current thread runs, null when none was set. */
    @JvmStatic
    val currentOrNull: ClientId? get() = currentId.get()

    @JvmStatic
    val current: ClientId get() = currentOrNull ?: localId

    /** Runs [action] on behalf of [clientId], stated outright by the caller. */
    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    /** Runs the code up to the token's close on behalf of [clientId]. */
    @JvmStatic
    fun withClientId(clientId: ClientId?): com.intellij.openapi.application.AccessToken {
      val before = currentId.get()
      currentId.set(clientId)
      return object : com.intellij.openapi.application.AccessToken() {
        override fun finish() = currentId.set(before)
      }
    }

    /** Runs [action] on behalf of [clientId]. */
    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val before = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(before)
      }
    }
  }
}
