package com.intellij.platform.split.connection.io.channel

import kotlinx.coroutines.CoroutineScope

// Coroutine body that lets the owning channel wait for the given timeout.
internal fun waitTimeoutBlock(owner: ConnectionChannel, timeout: Long): suspend CoroutineScope.() -> Unit = {
    owner.waitTimeout(timeout)
}
