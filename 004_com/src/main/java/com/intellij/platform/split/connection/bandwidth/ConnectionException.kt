package com.intellij.platform.split.connection.bandwidth

/** A connection request that ended with [status] instead of being accepted. */
class ConnectionException(val status: ConnectionStatus, message: String? = null) : Exception(message ?: status.name)
