package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.LogMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.diagnostic.MessagePoolListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

private val logger = Logger.getInstance(BackendMessagePoolExporter::class.java)

/** Exports the backend's IDE errors (its message pool) to the logger model of each client: those so far, then each new one. */
@Service(Service.Level.APP)
class BackendMessagePoolExporter(private val coroutineScope: CoroutineScope) {
  /** The errors of the pool: those reported so far, then each new one. */
  val messageFlow: Flow<LogMessage> = callbackFlow {
    val pool = MessagePool.getInstance()
    val reportedMeanwhile = ArrayList<LogMessage>()
    var replayed = false
    val listener = MessagePoolListener { message -> synchronized(reportedMeanwhile) { if (replayed) trySend(message) else reportedMeanwhile += message } }
    pool.addListener(listener)
    synchronized(reportedMeanwhile) {
      val sofar = pool.getFatalErrors()
      (sofar + reportedMeanwhile.filter { it !in sofar }).forEach { trySend(it) }
      replayed = true
    }
    awaitClose { pool.removeListener(listener) }
  }

  /** Told when a client's logger model comes into being. */
  inner class MyLoggerExtListener {
    fun extensionCreated(model: LoggerModel): Job {
      logger.info("Exporting the backend's errors to a client")
      return coroutineScope.launch(block = ExportErrorsToLoggerBlock(model))
    }
  }

  companion object {
    fun getInstance(): BackendMessagePoolExporter = service()
  }
}
