package com.jetbrains.thinclient.fileEditors

/**
 * Shows the loading spinner on the tab icon.
 */
internal class ThinClientTabIconHolderClosure1x1x1(private val holder: ThinClientTabIconHolder) : suspend () -> Unit {
  override suspend operator fun invoke() {
    holder.setLoadingSpinner()
  }
}
