package com.intellij.platform.split.connection.impl

import java.net.InetSocketAddress

/** The connection goes through the relay server at [relay]. */
data class RelayedConnectionState(val relay: InetSocketAddress) : ClientConnectionState
