/*
 * Starts a listener job and a connection-loop job side by side in a scope the caller gives.
 */
package com.intellij.platform.split.connection.io.channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectionLaunchLambda(
  private val constants: Constants,
  private val listener: Transport2,
) {
  /**
   * Returns once both jobs are launched, without waiting for them; the scope owns both jobs and
   * cancels them.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    scope.launch {
      ListenerLaunchLambda(constants, listener)(this)
    }
    scope.launch {
      ConnectionLoopLambda(constants)(this)
    }
  }
}
