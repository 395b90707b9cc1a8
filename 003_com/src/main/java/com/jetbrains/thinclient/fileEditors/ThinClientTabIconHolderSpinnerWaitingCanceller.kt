package com.jetbrains.thinclient.fileEditors

import kotlinx.coroutines.Job

/**
 * Cancels the job that waits before showing the loading spinner.
 */
internal class ThinClientTabIconHolderSpinnerWaitingCanceller(private val loadingSpinnerWaiting: Job) : suspend () -> Unit {
  override suspend operator fun invoke() {
    // Returns without waiting for the job to end; cancelling a finished job has no effect.
    loadingSpinnerWaiting.cancel()
  }
}
