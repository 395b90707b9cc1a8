package com.jetbrains.php.config.library

/**
 * Schedules and runs PHP library updates.
 */
interface PhpLibraryUpdater {
  /**
   * Indicate that something on the `PHP include path` has changed and the library should be updated.
   *
   * The implementation should collapse multiple requests and optimize the UPDATE process
   * to provide smooth performance during indexing, e.g. using a delay.
   */
  fun requestUpdate()

  /**
   * @return true if an update is running or scheduled, false if the library is up-to-date.
   */
  fun isInProgress(): Boolean

  /**
   * Suspends till an update started with [requestUpdate] completes.
   */
  suspend fun awaitRunningUpdates()
}
