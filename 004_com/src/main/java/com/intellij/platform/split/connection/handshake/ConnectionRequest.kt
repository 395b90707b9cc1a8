/*
 * ConnectionState holding a ClientState; a plain class, so two instances compare by identity.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.platform.split.connection.creatorregistry.ClientState

internal class ConnectionRequest(val request: ClientState) : ConnectionState
