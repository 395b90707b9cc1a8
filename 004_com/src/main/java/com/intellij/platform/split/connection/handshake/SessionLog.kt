package com.intellij.platform.split.connection.handshake

import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance(ConnectionManager::class.java)
