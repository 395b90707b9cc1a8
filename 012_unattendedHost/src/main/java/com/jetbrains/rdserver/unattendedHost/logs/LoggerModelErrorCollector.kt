package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.LogMessage
import com.jetbrains.ide.model.loggers.LogMessageModel
import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.flow.FlowCollector

// Hands each error of the pool on to the client's logger model.
class LoggerModelErrorCollector(private val model: LoggerModel) : FlowCollector<LogMessage> {
  override suspend fun emit(value: LogMessage) {
    // Fires once per pooled message, in arrival order, with its message and throwable text.
    model.backendErrors.fire(LogMessageModel(value.message, value.throwableText))
  }
}
