@file:JvmName("ExponentialRetry")

package com.intellij.cwm.plugin.join

import kotlinx.coroutines.delay

/**
 * Runs [action] up to [attempts] times until it succeeds, waiting [initialDelayMillis] after the first failure and
 * [factor] times longer after each next one; the last failure is thrown.
 */
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, initialDelayMillis: Long = 1000, action: suspend () -> T): T {
  // e.g. factor 2, 3 attempts, 1000 ms: waits 1000 ms, then 2000 ms, then the last try.
  var wait = initialDelayMillis.toDouble()
  // With attempts of 1 or less no retry happens and action runs once.
  repeat(attempts - 1) {
    try {
      return action()
    }
    catch (e: Exception) {
      delay(wait.toLong())
      wait *= factor
    }
  }
  // Outside the try, so the last failure reaches the caller.
  return action()
}
