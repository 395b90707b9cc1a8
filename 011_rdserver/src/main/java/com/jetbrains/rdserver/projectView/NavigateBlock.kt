/*
 * Packages one navigation request with its binding as a suspending function value, so the request
 * can be handed over now and run later.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import kotlinx.coroutines.CoroutineScope

// Coroutine body that performs the requested project view navigation.
internal class NavigateBlock(
  private val binding: BackendProjectViewPaneBinding,
  private val navigationRequest: RdProjectViewNavigation
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument goes unused, so navigation runs in whatever coroutine calls this.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    binding.navigateSuspending(navigationRequest)
  }
}
