package com.intellij.platform.split.connection.impl

import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** A client's connection to this host: what is known about it and its state (direct, or relayed through a server). */
open class ClientConnection(private val connectionInfo: ConnectionInfo?) {
  /**
   * Every connection starts as direct.
   */
  private val state = Property<ClientConnectionState>(DirectConnectionState)

  fun connectionInfo(): ConnectionInfo? = connectionInfo

  fun state(): IPropertyView<ClientConnectionState> = state

  /** The connection now goes through a relay (or directly again). */
  fun setState(newState: ClientConnectionState) {
    // Observers of state() are told of the change.
    state.value = newState
  }
}

/**
 * Open so other states, such as RelayedConnectionState, can be added.
 */
interface ClientConnectionState

object DirectConnectionState : ClientConnectionState
