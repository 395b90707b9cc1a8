@file:JvmName("KickAction")

package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteControlSession

/** The action that asks the host to remove [user] from the controlled session. */
internal fun createKickAction(session: RemoteControlSession, user: RdUserModel): AnAction = object : AnAction("Remove ${user.name}") {
  // Only fires the host's signal with the user's client id value; the removal happens on the host.
  override fun actionPerformed(e: AnActionEvent) = session.kickUser.fire(user.userId.clientIdValue)
}
