package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

// Coroutine body that expands the project view node with the given numeric id.
internal class ExpandByIdBlock(
  private val binding: BackendProjectViewPaneBinding,
  private val id: Int
) : suspend (CoroutineScope) -> Unit {
  /**
   * An unknown id, or one expanded already, changes nothing.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    binding.expandByIdSuspending(id)
  }
}
