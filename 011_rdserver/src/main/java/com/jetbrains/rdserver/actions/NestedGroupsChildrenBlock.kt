/*
 * Supplies a suspending block that, given a coroutine scope, collects the children of the owner's
 * nested action groups through the update session.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class NestedGroupsChildrenBlock(
    private val owner: CompositeIdWrapperGroup,
    private val session: SuspendingUpdateSession
) : suspend (CoroutineScope) -> List<AnAction> {

    // Loads the children of every nested action group concurrently and joins them into one list.
    override suspend fun invoke(coroutineScope: CoroutineScope): List<AnAction> {
        // Actions that are not groups are skipped, so an owner without groups yields an empty
        // list.
        val groups = owner.actions.filterIsInstance<ActionGroup>()
        val deferred = groups.map { group ->
            coroutineScope.async { session.childrenSuspend(group) }
        }
        // awaitAll keeps group order in the result and fails if any child load fails.
        return deferred.awaitAll().flatten()
    }
}
