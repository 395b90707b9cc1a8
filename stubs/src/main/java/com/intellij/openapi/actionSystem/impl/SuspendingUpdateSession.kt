// Stand-in for the platform's SuspendingUpdateSession: one update of actions, in which the host hands out a group's children.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction

interface SuspendingUpdateSession {
  suspend fun childrenSuspend(group: ActionGroup): List<AnAction>
}
