// Stand-in for the platform's ConnectionStateKind: the states a client connection goes through, as the UI is told of them.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  object NotConnected : ConnectionStateKind()
  object Connecting : ConnectionStateKind()
  object Connected : ConnectionStateKind()
  object Closed : ConnectionStateKind()

  data class Faulted(val error: Throwable? = null) : ConnectionStateKind()

  /** [reason] is the decline reason the connection part reports. */
  data class Declined(val reason: Any?) : ConnectionStateKind()

  data class Terminated(val exitCode: Int, val message: String? = null) : ConnectionStateKind()

  override fun toString(): String = javaClass.simpleName
}
