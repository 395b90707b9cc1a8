/*
 * Adapts a parameterless suspending action to a block that takes a coroutine scope, which it
 * ignores.
 */
package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

internal class RunActionBlock(
  private val action: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    action()
  }
}
