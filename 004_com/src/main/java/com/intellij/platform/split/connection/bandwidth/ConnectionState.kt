package com.intellij.platform.split.connection.bandwidth

import com.intellij.platform.split.connection.ConnectionDeclineReason

/**
 * The state of one transport connection, as its [LockedProperty] holds it; the last three are final.
 */
interface ConnectionState {
  companion object {
    /**
     * A getter, so each read returns ConnectingState.
     */
    val INITIAL: ConnectionState get() = ConnectingState

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    private var session: Any? = null

    @Volatile
    private var pendingConfig: String? = null

    fun currentSession(): Any? = session

    @JvmStatic
    fun getPendingConfig(): String? = pendingConfig

    /**
     * Null clears the pending config.
     */
    @JvmStatic
    fun setPendingConfig(value: String?) {
      pendingConfig = value
    }
  }
}

/**
 * The state every connection starts in; INITIAL returns it.
 */
data object ConnectingState : ConnectionState

data object ConnectedState : ConnectionState

/** The connection is up with its default settings. */
data object ConnectionDefaults : ConnectionState

data object ClosedState : ConnectionState

/** The connection failed with [error]. */
data class CancelledValue(val error: Throwable) : ConnectionState

/** The other side declined the connection for [reason]. */
data class ConnectionDeclineMessage(val reason: ConnectionDeclineReason) : ConnectionState
