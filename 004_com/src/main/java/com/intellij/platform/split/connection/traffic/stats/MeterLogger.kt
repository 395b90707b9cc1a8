package com.intellij.platform.split.connection.traffic.stats

import com.intellij.openapi.diagnostic.Logger

/**
 * Holds the logger used by [TrafficMeter].
 */
object MeterLogger {

  private val logger: Logger = Logger.getInstance(TrafficMeter::class.java)

  @JvmStatic
  val log: Logger
    get() = logger
}
