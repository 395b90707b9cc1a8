// Stand-in for the platform's ClientKind: which client sessions a request is about (the local one, guests, controllers ...).
package com.intellij.openapi.client

enum class ClientKind {
  LOCAL, CONTROLLER, GUEST, OWNER, REMOTE, ALL;

  /** Whether a session of [sessionKind] (LOCAL, CONTROLLER or GUEST) is one of this kind. */
  fun matches(sessionKind: ClientKind): Boolean = when (this) {
    ALL -> true
    REMOTE -> sessionKind == CONTROLLER || sessionKind == GUEST
    OWNER -> sessionKind == LOCAL || sessionKind == CONTROLLER
    else -> this == sessionKind
  }
}
