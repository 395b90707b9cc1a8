package com.jetbrains.rdserver.projectView

import com.jetbrains.rd.ide.model.RdFileId
import kotlinx.coroutines.CoroutineScope

// Coroutine body that expands the project view node for the given file id.
internal class ExpandByFileIdBlock(
  private val binding: BackendProjectViewPaneBinding,
  private val fileId: RdFileId
) : suspend (CoroutineScope) -> Int {
  /**
   * Yields the file's node id, or -1 when it is missing or outside the project.
   */
  override suspend fun invoke(scope: CoroutineScope): Int = binding.expandByIdSuspending(fileId)
}
