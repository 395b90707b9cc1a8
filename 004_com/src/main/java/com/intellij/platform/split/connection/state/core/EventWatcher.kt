package com.intellij.platform.split.connection.state.core

import kotlinx.coroutines.CoroutineScope

/**
 * Cancelling the coroutine that invokes this is what stops the collection.
 */
internal class EventWatcher(val manager: ConnectionStateManager) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val flow = this.manager.events
        val collector = EventCollector(this.manager)
        // A shared flow never completes, so this only ends by cancellation.
        flow.collect(collector)
    }
}
