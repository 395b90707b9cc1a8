package com.intellij.platform.split.connection.bandwidth

import com.jetbrains.rd.util.reactive.Property

/**
 * The state of a connection: starts [ConnectingState]; [trySetValue] leaves a final state (closed, failed, declined) locked.
 */
class LockedProperty : Property<ConnectionState>(ConnectionState.INITIAL) {
  /** Sets [state] unless the connection already reached a final state; true when set. */
  fun trySetValue(state: ConnectionState): Boolean = synchronized(this) {
    // The check and the set share one lock, so of two racing calls only the first final state
    // sticks.
    if (isFinal(value)) return false
    set(state)
    true
  }

  companion object {
    /**
     * Closed, cancelled and declined are the final states; every other state counts as running.
     */
    private fun isFinal(state: ConnectionState): Boolean =
      state is ClosedState || state is CancelledValue || state is ConnectionDeclineMessage

    /** The connection is being made or is up. */
    fun isRunning(property: LockedProperty): Boolean = !isFinal(property.value)

    /** The connection is up, so data can be received. */
    fun canReceive(property: LockedProperty): Boolean =
      property.value == ConnectedState || property.value == ConnectionDefaults
  }
}
