/*
 * Suspend lambda that shows the remote-dev error dialog with the exception's message and
 * terminates the loop from the dialog's callback.
 */
package com.jetbrains.thinclient.link

import com.jetbrains.thinclient.connection.errors.RemoteDevException
import com.jetbrains.thinclient.ui.ControllerConnectionNotifications
import kotlinx.coroutines.CoroutineScope

internal class LinkConnectionLoopRemoteDevErrorNotifier(
    private val e: Throwable,
    private val loop: LinkConnectionLoop
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // e must be a RemoteDevException; otherwise the cast throws before any dialog appears.
        val cause = (e as RemoteDevException).errorMessage()
        // The first parameter keeps its default value.
        ControllerConnectionNotifications.showRemoteDevErrorDialog(message = cause) {
            loop.terminate()
        }
    }
}
