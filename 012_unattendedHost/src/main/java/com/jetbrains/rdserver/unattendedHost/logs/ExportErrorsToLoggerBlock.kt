package com.jetbrains.rdserver.unattendedHost.logs

import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.CoroutineScope

// Forwards every message of the shared pool to the given logger model; never completes normally.
class ExportErrorsToLoggerBlock(private val model: LoggerModel) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Runs in the caller's coroutine; cancel that job to stop forwarding to this model.
        BackendMessagePoolExporter.getInstance().messageFlow.collect(
            LoggerModelErrorCollector(model)
        )
    }
}
