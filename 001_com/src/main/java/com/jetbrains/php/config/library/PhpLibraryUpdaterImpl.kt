package com.jetbrains.php.config.library

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest

internal class PhpLibraryUpdaterImpl(
  scope: CoroutineScope,
  private val update: suspend () -> Unit,
) : PhpLibraryUpdater {
  /**
   * A future that completes when a currently running update (the last requested one) completes.
   *
   * `null` when no update was ever requested.
   */
  private val lastUpdateCompleteStatus = MutableStateFlow<CompletableJob?>(null)

  /**
   * Lazy, so the collector starts only on the first requestUpdate.
   */
  private val startUpdates: Job =
    scope.launch(Dispatchers.Default, start = CoroutineStart.LAZY) {
      // collectLatest cancels a running update when a newer Job arrives.
      lastUpdateCompleteStatus
        .filterNotNull()
        .collectLatest { updateCompleteStatus ->
          try {
            update()
          }
          finally {
            // Runs on cancellation too, so callers waiting on a superseded Job are released.
            updateCompleteStatus.complete()
          }
        }
    }

  override fun requestUpdate() {
    startUpdates.start()
    // A new Job each time, so every request emits even if one is already pending.
    lastUpdateCompleteStatus.value = Job()
  }

  /**
   * @return true if an update is running or scheduled, false if the library is up-to-date.
   */
  override fun isInProgress(): Boolean = lastUpdateCompleteStatus.value?.isCompleted == false

  override suspend fun awaitRunningUpdates() {
    // A newer Job restarts the wait, and yield lets it arrive before the result is taken. With no
    // request ever made, this returns at once.
    lastUpdateCompleteStatus.mapLatest {
      it?.join()
      yield()
    }.first()
  }
}
