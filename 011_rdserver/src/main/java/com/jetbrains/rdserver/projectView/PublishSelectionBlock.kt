/*
 * Suspending block that tells the binding's publisher this model node is now selected in that
 * binding; the coroutine scope goes unused.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import kotlinx.coroutines.CoroutineScope

internal class PublishSelectionBlock(
  private val binding: BackendProjectViewPaneBinding,
  private val modelNode: AbstractTreeNode<*>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    binding.publisher().onModelSelectionChanged(binding, modelNode)
  }
}
