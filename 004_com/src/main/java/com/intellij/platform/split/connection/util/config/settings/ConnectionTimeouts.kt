package com.intellij.platform.split.connection.util.config.settings

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The connection's timeouts: how long connecting a transport and verifying it may take, and the idle timeout, ping
 * interval and termination delay that the connection tab lets one change for a trial.
 */
object ConnectionTimeouts {
  class Timeout(private val value: Duration) {
    fun getValue(): Duration = value
  }

  /**
   * Fixed values; unlike the three settings below they cannot be changed at run time.
   */
  private val connect = Timeout(30.seconds)
  private val verify = Timeout(10.seconds)

  val defaultConnectionIdleTimeout: Duration = 30.seconds
  val defaultPingsInterval: Duration = 1.seconds
  val defaultTransportLifetimeTerminationDelay: Duration = 10.seconds

  /**
   * Volatile so a trial value set from the tab is seen on other threads without locking.
   */
  @Volatile
  var connectionIdleTimeout: Duration = defaultConnectionIdleTimeout
    private set

  @Volatile
  var pingsInterval: Duration = defaultPingsInterval
    private set

  @Volatile
  var transportLifetimeTerminationDelay: Duration = defaultTransportLifetimeTerminationDelay
    private set

  fun connectTimeout(): Timeout = connect

  fun verifyTimeout(): Timeout = verify

  /**
   * No range check: any Duration, zero or negative included, is stored as given; the same holds
   * for the two updates below.
   */
  fun updateConnectionIdleTimeout(timeout: Duration) {
    connectionIdleTimeout = timeout
  }

  fun updatePingsInterval(interval: Duration) {
    pingsInterval = interval
  }

  fun updateTransportLifetimeTerminationDelay(delay: Duration) {
    transportLifetimeTerminationDelay = delay
  }
}
