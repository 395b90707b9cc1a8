package com.intellij.platform.split.connection.state.config.services

import com.intellij.openapi.application.ApplicationManager
import java.util.function.Supplier
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** The connection's timing settings (application service). */
class ConnectionServices {
  /** How long to wait before connecting again. */
  fun getReconnectDelay(): Duration = 1.seconds

  /** How long a closing connection may take to finish its work before it is cancelled. */
  fun getSoftCancellationTimeout(): Duration = 500.milliseconds

  companion object {
    @JvmStatic
    fun getInstance(): ConnectionServices = ApplicationManager.getApplication().getService(ConnectionServices::class.java)

    /**
     * The service is looked up on every get(), not once when the Supplier is made.
     */
    fun softCancellationTimeout(): Supplier<Duration> = Supplier { getInstance().getSoftCancellationTimeout() }
  }
}
