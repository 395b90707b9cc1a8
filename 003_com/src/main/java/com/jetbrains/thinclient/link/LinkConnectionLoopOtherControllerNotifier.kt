/*
 * Runs as a suspend lambda in a coroutine scope: it shows the other-controller-connected dialog,
 * and the dialog's callback terminates the loop.
 */
package com.jetbrains.thinclient.link

import com.jetbrains.thinclient.ui.ControllerConnectionNotifications
import kotlinx.coroutines.CoroutineScope

internal class LinkConnectionLoopOtherControllerNotifier(private val loop: LinkConnectionLoop) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ControllerConnectionNotifications.showOtherControllerConnectedDialog {
            loop.terminate()
        }
    }
}
