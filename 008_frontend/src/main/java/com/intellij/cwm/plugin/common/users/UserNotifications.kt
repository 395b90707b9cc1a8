package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/** What a user is asked and told about following others. */
object UserNotifications {
  private const val TITLE = "Pair programming"

  /** Follows [user] on a forced request, else when the local user agrees; without a screen nobody can agree. */
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // && binds tighter than ||: force alone is enough; otherwise a screen and a Yes are both
    // needed. Headless, the dialog is never shown.
    if (force || !GraphicsEnvironment.isHeadless() &&
        JOptionPane.showConfirmDialog(null, "${user.name} asks you to follow them.", TITLE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
      onAccept()
    }
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Messages.showInfoMessage(project, "${fromUser.name} now follows ${toUser.name}.", TITLE)
}
