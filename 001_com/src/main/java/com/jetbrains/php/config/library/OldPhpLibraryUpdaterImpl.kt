/*
 * Runs a library update after a delay, but only once the project is neither scanning files nor in
 * dumb mode; otherwise it schedules itself again. Each request is tracked as project activity
 * under PhpActivityKey. In headless mode without asynchronous tasks, the update goes through
 * invokeLater instead of the alarm. It reports no progress and has nothing to await.
 */
package com.jetbrains.php.config.library

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.observation.trackActivityBlocking
import com.intellij.util.Alarm
import com.intellij.util.Alarm.ThreadToUse.POOLED_THREAD
import com.intellij.util.application
import com.intellij.util.indexing.UnindexedFilesUpdater
import com.jetbrains.php.config.PhpActivityKey
import java.time.Duration

internal class OldPhpLibraryUpdaterImpl(
    private val project: Project,
    disposable: Disposable,
    private val delay: Duration,
    private val update: Runnable,
) : PhpLibraryUpdater {

    private val alarm = Alarm(POOLED_THREAD, disposable)

    override suspend fun awaitRunningUpdates() {
        // Do nothing.
    }

    override fun requestUpdate() = project.trackActivityBlocking(PhpActivityKey) {
        if (application.isHeadlessEnvironment && !CoreProgressManager.shouldKeepTasksAsynchronousInHeadlessMode()) {
            invokeLater { doUpdate() }
        }
        else {
            // Cancelling the pending request first collapses a burst of requests into one run,
            // timed from the latest request.
            alarm.cancelAllRequests()
            alarm.addRequest(::doUpdate, delay.toMillis())
        }
    }

    private fun doUpdate() {
        if (project.isDisposed) return
        if (!UnindexedFilesUpdater.isScanningInProgress(project) && !DumbService.getInstance(project).isDumb) {
            update.run()
        }
        else if (!application.isUnitTestMode) {
            // In unit-test mode a busy project skips the update instead of retrying.
            requestUpdate()
        }
    }

    override fun isInProgress(): Boolean = false
}
