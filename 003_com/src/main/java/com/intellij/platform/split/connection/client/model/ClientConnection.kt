package com.intellij.platform.split.connection.client.model

/** A connection of the client to a host, as a [com.jetbrains.thinclient.connection2.ConnectionProvider] builds it. */
interface ClientConnection
