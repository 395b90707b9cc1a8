package com.intellij.platform.split.connection.wire.client.info

import com.intellij.platform.split.connection.creatorregistry.ClientTransport

/** A connected client as its wire knows it: the transport it is reached through. */
class ClientInfo(val transport: ClientTransport)
