/*
 * Wraps an editor composite as a suspend function that returns once the composite's wait for
 * availability completes.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import kotlinx.coroutines.CoroutineScope

/**
 * Waits until the editor composite is available.
 */
internal class ThinClientTabIconHolderCompositeWaiter(private val composite: EditorComposite) :
  suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is unused; the call suspends only inside the composite's own wait.
   */
  override suspend operator fun invoke(scope: CoroutineScope) {
    composite.waitForAvailable()
  }
}
