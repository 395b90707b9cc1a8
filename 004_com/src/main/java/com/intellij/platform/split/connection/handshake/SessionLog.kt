package com.intellij.platform.split.connection.handshake

import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance(ConnectionManager::class.java)

/** The session log that the handshake writes to. */
internal enum class SessionLog {
  IMPL;

  val logger: Logger get() = com.intellij.platform.split.connection.handshake.logger
}
