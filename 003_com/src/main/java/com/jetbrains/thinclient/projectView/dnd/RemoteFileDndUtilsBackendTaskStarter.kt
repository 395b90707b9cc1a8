/*
 * Wraps the start of a backend drag-and-drop task as a suspend function taking a coroutine scope,
 * and returns the IRdTask for the stored request.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.openapi.rd.createLifetime
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane

import kotlinx.coroutines.CoroutineScope

internal class RemoteFileDndUtilsBackendTaskStarter(private val pane: ThinClientProjectViewPane, private val request: AbstractRdProjectViewDndAction) : suspend (CoroutineScope) -> IRdTask<out AbstractRdProjectViewDndResult> {

  override suspend fun invoke(scope: CoroutineScope): IRdTask<out AbstractRdProjectViewDndResult> {
    // The call runs on the pane binding's model, under a lifetime created from the pane.
    return pane.binding.model.dnd.start(pane.createLifetime(), request)
  }
}
