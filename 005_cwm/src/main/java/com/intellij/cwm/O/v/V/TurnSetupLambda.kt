/*
 * Adapts a suspending (lifetime, address) callback into a call to
 * ConnectionManager.setupTurnConnection, adding the state captured at construction. Each call
 * reads the channel, the TURN client and socket refs and the lazy transport at that moment, so
 * values assigned to the refs after construction are used. The other captured values are passed
 * through unchanged.
 */
package com.intellij.cwm.O.v.V

import com.intellij.cwm.internal.session.SessionProvider
import com.intellij.cwm.internal.session.SessionStore
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.transport.ConnectionTransport
import com.jetbrains.codeWithMe.session.LobbySettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import kotlin.Lazy
import kotlin.jvm.internal.Ref

internal class TurnSetupLambda(
  private val manager: ConnectionManager,
  private val lifetimeDefinition: LifetimeDefinition,
  private val helper: ConnectionParams,
  private val channelHolder: SessionProvider,
  private val context: ConnectionContext,
  private val store: SessionStore,
  private val turnClientRef: Ref.ObjectRef<TurnClient?>,
  private val lobbySettings: LobbySettings,
  private val lazyConnection: Lazy<ConnectionTransport>,
  private val socketRef: Ref.ObjectRef<DatagramSocketWrapper?>,
) {  suspend operator fun invoke(lifetime: Lifetime, address: InetSocketAddress) {
    val os = channelHolder.channel()
    // The ref may still hold null, and null is passed on as is.
    val turnClient = turnClientRef.element
    // Reading value builds the transport on the first call, and later calls reuse that instance.
    val value = lazyConnection.value
    val element = socketRef.element
    manager.setupTurnConnection(lifetime, address, lifetimeDefinition, helper, os, context, store, turnClient, lobbySettings, value, element)
  }
}
