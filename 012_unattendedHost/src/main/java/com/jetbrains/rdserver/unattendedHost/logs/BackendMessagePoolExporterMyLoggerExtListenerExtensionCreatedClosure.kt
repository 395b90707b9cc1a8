package com.jetbrains.rdserver.unattendedHost.logs

import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.CoroutineScope

// Forwards every message of the shared pool to the given logger model; never completes normally.
class BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure(private val model: LoggerModel) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        BackendMessagePoolExporter.getInstance().messageFlow.collect(
            BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure1x1(model)
        )
    }
}
