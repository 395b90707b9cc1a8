package com.intellij.platform.split.connection.handshake

/** Where the handshake of a session stands. */
internal interface ConnectionState
