/*
 * Suspends the calling coroutine for the reconnect delay, which is fetched from ConnectionServices
 * on every invocation; cancelling the coroutine cuts the wait short.
 */
package com.intellij.platform.split.connection.support

import com.intellij.platform.split.connection.state.config.services.ConnectionServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReconnectDelay {
    operator suspend fun invoke(scope: CoroutineScope) {
        delay(ConnectionServices.getInstance().getReconnectDelay())
    }
}
