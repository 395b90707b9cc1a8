package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.Disposable

/**
 * A project's component that keeps its forwarded ports: while one exists it is the state token, and ports are saved
 * only then (a change made while none is there, as the IDE starts or closes, does not overwrite what is kept).
 */
abstract class PerProjectPortForwardingPersistentComponentBase : Disposable {
  init {
    token = this
  }

  override fun dispose() {
    // The token is cleared only if this instance still holds it, so disposing an older component
    // leaves a newer one's token in place.
    if (token === this) token = null
  }

  companion object {
    @Volatile
    private var token: PerProjectPortForwardingPersistentComponentBase? = null

    fun stateToken(): PerProjectPortForwardingPersistentComponentBase? = token
  }
}
