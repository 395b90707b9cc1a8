/*
 * Wraps navigation to a project-view tree node as a suspending block that takes a coroutine scope
 * but never uses it.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.application.writeIntentReadAction
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import kotlinx.coroutines.CoroutineScope

internal class NavigateToNodeBlock(
  private val modelNode: AbstractTreeNode<*>,
  private val navigationRequest: RdProjectViewNavigation,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Navigation runs under a write-intent read lock, and the request's requestFocus flag decides
    // whether the target takes focus.
    writeIntentReadAction {
      modelNode.navigate(navigationRequest.requestFocus)
    }
  }
}
