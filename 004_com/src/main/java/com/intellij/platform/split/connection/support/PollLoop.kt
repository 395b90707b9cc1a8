package com.intellij.platform.split.connection.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Calls [SplitConnection.pollConnection] repeatedly while the scope is active,
 * waiting the given delay between calls.
 */
internal class PollLoop(
  private val connection: SplitConnection,
  private val delayMillis: Long,
) {
  suspend fun run(scope: CoroutineScope) {
    val pollTargets = SplitConnection.getPollTargets()
    while (scope.isActive) {
      connection.pollConnection()
      // Without poll targets the loop ends after a single poll
      if (pollTargets == null) {
        return
      }
      delay(delayMillis)
    }
  }
}
