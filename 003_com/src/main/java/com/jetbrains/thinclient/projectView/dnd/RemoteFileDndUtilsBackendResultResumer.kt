/*
 * Adapts a cancellable coroutine continuation into a callback that completes it with the result of
 * a backend drag-and-drop task.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.rd.framework.RdTaskResult

import kotlinx.coroutines.CancellableContinuation

internal class RemoteFileDndUtilsBackendResultResumer(private val continuation: CancellableContinuation<AbstractRdProjectViewDndResult>) : (RdTaskResult<AbstractRdProjectViewDndResult>) -> Unit {

  override fun invoke(rdTaskResult: RdTaskResult<AbstractRdProjectViewDndResult>) {
    // The null argument passes no cancellation handler to resume.
    continuation.resume(rdTaskResult.unwrap(), null)
  }
}
