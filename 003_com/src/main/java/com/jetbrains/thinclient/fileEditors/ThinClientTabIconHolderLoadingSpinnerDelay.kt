package com.jetbrains.thinclient.fileEditors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits for the loading-spinner delay configured in the registry.
 */
internal class ThinClientTabIconHolderLoadingSpinnerDelay(private val holder: ThinClientTabIconHolder) :
  suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // A delay of zero or less returns at once; a cancel during the wait throws
    // CancellationException.
    delay(holder.delayFromRegistry)
  }
}
