package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

// Coroutine body that expands the project view along the given path.
internal class ExpandByPathBlock(
  private val binding: BackendProjectViewPaneBinding,
  private val path: String
) : suspend (CoroutineScope) -> Int {
  /**
   * Yields the node id for the path, or -1 outside the project.
   */
  override suspend fun invoke(scope: CoroutineScope): Int = binding.expandByPathSuspending(path)
}
