package com.intellij.platform.split.connection.util.config.settings

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How long connecting a transport and verifying it may take. */
object ConnectionTimeouts {
  class Timeout(private val value: Duration) {
    fun getValue(): Duration = value
  }

  private val connect = Timeout(30.seconds)
  private val verify = Timeout(10.seconds)

  fun connectTimeout(): Timeout = connect

  fun verifyTimeout(): Timeout = verify
}
