@file:JvmName("PhpLibraryUpdaterKt")

package com.jetbrains.php.config.library

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.waitForSmartMode
import com.intellij.util.application
import java.time.Duration as JavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.toKotlinDuration

/**
 * Create a new updater.
 *
 * The update won't run for unit tests in dumb mode.
 *
 * @param scope lifetime of this instance.
 * @param delay delay before the update runs.
 * @param update code to run.
 */
fun phpLibraryUpdater(
  project: Project,
  scope: CoroutineScope,
  delay: Duration,
  update: suspend () -> Unit,
): PhpLibraryUpdater = PhpLibraryUpdaterImpl(scope) {
  // A newer request cancels this block, so repeated requests restart the delay and collapse into
  // one update.
  delay(delay)
  // Skip the update in unit tests while the project is in dumb mode.
  if (application.isUnitTestMode && DumbService.isDumb(project)) return@PhpLibraryUpdaterImpl

  // The update waits for smart mode and never runs while the project is in dumb mode.
  project.waitForSmartMode()
  update()
}

/**
 * Create a new updater which won't participate in cooperative cancellation process.
 */
@Deprecated("Use `phpLibraryUpdater` instead, long non-cancellable code leads to performance issues")
fun phpLibraryUpdaterNonCancellable(
  project: Project,
  scope: CoroutineScope,
  delay: JavaDuration,
  update: Runnable,
): PhpLibraryUpdater = phpLibraryUpdater(project, scope, delay.toKotlinDuration()) {
  // A newer request cannot interrupt update.run(). Its cancellation takes effect only once run()
  // returns, but the delay and the wait for smart mode can still be cancelled.
  Cancellation.withNonCancelableSection().use {
    update.run()
  }
}

/**
 * Create a new updater with [com.intellij.util.Alarm]-based implementation.
 */
@Deprecated("Use `phpLibraryUpdater` instead, alarm is deprecated")
fun oldPhpLibraryUpdater(
  project: Project,
  disposable: Disposable,
  delay: JavaDuration,
  update: Runnable,
): PhpLibraryUpdater = OldPhpLibraryUpdaterImpl(project, disposable, delay, update)
