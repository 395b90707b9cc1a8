/*
 * Batches Composer log notifications per project. Each request is queued and the 3-second alarm
 * restarted, so a burst of calls is reported together once the calls pause. Disposal clears the
 * queue, and the alarm is bound to this service.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder
import com.jetbrains.php.composer.actions.log.ComposerLogService
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
class ComposerLibraryNotificationService(private val project: Project) : Disposable {
    private val notificationAlarm: Alarm = Alarm(this)

    private val notifications = ConcurrentLinkedQueue<Notification>()

    data class Notification(val content: String, val settings: ComposerLogMessageBuilder.Settings?)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ComposerLibraryNotificationService = project.getService(ComposerLibraryNotificationService::class.java)
    }

    fun notifyWithPopupAndLinks(content: String, settings: ComposerLogMessageBuilder.Settings) {
        notifications.add(Notification(content, settings))

        notificationAlarm.cancelAllRequests()
        // Cancelling first debounces: three calls one second apart are all reported three seconds
        // after the last.
        notificationAlarm.addRequest({ showNotifications() }, 3000)
    }

    private fun showNotifications() {
        while (notifications.isNotEmpty()) {
            // poll can return null if another thread drained the queue after isNotEmpty; continue
            // then rechecks the loop condition.
            val notification = notifications.poll() ?: continue
            ComposerLogService.getInstance(project).report(notification.content, notification.settings)
        }
    }

    fun isDisposed(): Boolean = notificationAlarm.isDisposed

    fun cancelAllRequests() {
        notificationAlarm.cancelAllRequests()
    }

    override fun dispose() {
        notifications.clear()
    }
}
