package com.jetbrains.thinclient.fileEditors

/**
 * Shows the loading spinner on the tab icon.
 */
internal class ThinClientTabIconHolderSpinnerSetter(private val holder: ThinClientTabIconHolder) : suspend () -> Unit {
  /**
   * Only flips the holder's flag, so repeated calls change nothing more.
   */
  override suspend operator fun invoke() {
    holder.setLoadingSpinner()
  }
}
