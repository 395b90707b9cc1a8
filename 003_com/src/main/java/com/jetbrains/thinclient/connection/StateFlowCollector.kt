package com.jetbrains.thinclient.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

// Collects the state flow forever; the job only ends by cancellation.
internal fun collectStateJob(flow: StateFlow<ClientState>, model: ClientState): suspend CoroutineScope.() -> Unit = {
    flow.collect(StateCollector(model))
}
