package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import kotlinx.coroutines.CoroutineScope

/**
 * Waits until the editor composite is available.
 */
internal class ThinClientTabIconHolderIconProcessingWaitingClosure1x1(private val composite: EditorComposite) :
  suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(p1: CoroutineScope) {
    composite.waitForAvailable()
  }
}
