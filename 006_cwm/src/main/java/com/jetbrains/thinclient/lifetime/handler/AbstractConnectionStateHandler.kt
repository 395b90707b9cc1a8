package com.jetbrains.thinclient.lifetime.handler

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.lifetime.Op
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Reacts to the states of the frontend's connection; ending the connection ends [scope] with an exit code. */
abstract class AbstractConnectionStateHandler(private val scope: CoroutineScope) {
  /** How the handler names the connection in its messages. */
  abstract val textLabel: String

  /** The exit code the frontend ends with, null while it runs. */
  @Volatile
  var exitCode: Int? = null
    /**
     * Set only by terminate, and before the scope is cancelled, so code reacting to the
     * cancellation can read it.
     */
    private set

  abstract suspend fun onConnectionStateChanged(state: ConnectionStateKind)

  suspend fun handleConnectionState(state: ConnectionStateKind) = onConnectionStateChanged(state)

  protected fun connectionCodeOf(exitCode: Int): Op = Op.of(exitCode)

  /**
   * Cancels the whole scope, the calling coroutine included; a second call overwrites the exit
   * code.
   */
  protected fun terminate(exitCode: Int) {
    this.exitCode = exitCode
    scope.cancel()
  }
}
