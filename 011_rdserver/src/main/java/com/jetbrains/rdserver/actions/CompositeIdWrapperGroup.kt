package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import kotlinx.coroutines.coroutineScope

/** Several actions that a client names by one composite [id]; its children are those of the groups among them, in their order. */
class CompositeIdWrapperGroup(val id: String, val actions: List<AnAction>) : ActionGroup() {
  /**
   * The coroutineScope returns only after every nested group's children have loaded, and it fails
   * if any one load fails.
   */
  suspend fun getChildren(session: SuspendingUpdateSession): List<AnAction> =
    coroutineScope { NestedGroupsChildrenBlock(this@CompositeIdWrapperGroup, session)(this) }
}
