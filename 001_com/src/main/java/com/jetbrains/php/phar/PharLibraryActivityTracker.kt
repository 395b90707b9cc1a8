/*
 * Reports phar library setup to the platform's activity tracking. Both calls delegate to the
 * project's PharLibraryManager updater: one checks whether an update is running, and the other
 * suspends until the running updates finish.
 */
package com.jetbrains.php.phar

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.observation.ActivityTracker

class PharLibraryActivityTracker : ActivityTracker {
  override fun getPresentableName(): String = "phar"

  override suspend fun isInProgress(project: Project): Boolean {
    return PharLibraryManager.getInstance(project).getLibraryUpdater().isInProgress()
  }

  override suspend fun awaitConfiguration(project: Project) {
    PharLibraryManager.getInstance(project).getLibraryUpdater().awaitRunningUpdates()
  }
}
