package com.intellij.platform.split.connection.support

import kotlinx.coroutines.coroutineScope

/** Connects again after the reconnect delay. */
class ReconnectManager(private val connect: suspend () -> Unit) {
  suspend fun reconnect() = coroutineScope {
    // If cancelled during the delay, connect is never called.
    ReconnectDelay()(this)
    connect()
  }
}
