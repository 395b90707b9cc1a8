/*
 * Shows the guest's session dialogs under one shared title. Each dialog method picks its message,
 * falling back to a fixed text where the caller's message may be null, and hands it to show. The
 * stopped-following notice is an information message tied to a project and takes no callback.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** The dialogs and notifications a guest is shown about the session; [onClose] runs once a dialog is closed. */
object GuestNotifications {
  private const val TITLE = "Pair programming"

  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = show("The session has as many guests as it can take.", onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = show("The host could not be reached.", onClose)

  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)? = null) = show(message, onClose)

  /**
   * Only null falls back to the default text; an empty message is shown as it is.
   */
  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) = show(message ?: "The host declined the connection.", onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = show("The free session has ended.", onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = show("The host removed you from the session.", onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) = show(message ?: "The host ended the session.", onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) = show(message ?: "The host is closing.", onClose)

  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)? = null) = show(message, onClose)

  fun showFollowingStoppedNotification(project: Project) = Messages.showInfoMessage(project, "You no longer follow the other user.", TITLE)

  private fun show(message: String, onClose: (() -> Unit)?) {
    Messages.showErrorDialog(message, TITLE)
    // The callback runs only after showErrorDialog returns, and is skipped when null.
    onClose?.invoke()
  }
}
