/*
 * Checks that a composite wrapper group lists the children of the groups it wraps in the order the
 * groups were given, even when the first group's children arrive last.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompositeIdWrapperGroupTest {
  private class Leaf : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
  }

  private class Group(val children: List<AnAction>) : ActionGroup()

  @Test
  fun theChildrenAreThoseOfTheWrappedGroupsInTheirOrder() = runBlocking {
    /**
     * loose is a plain action, not a group, and the expected result shows it adds nothing to the
     * children.
     */
    val (a, b, c, loose) = List(4) { Leaf() }
    val slow = Group(listOf(a, b))
    val fast = Group(listOf(c))
    val session = object : SuspendingUpdateSession {
      override suspend fun childrenSuspend(group: ActionGroup): List<AnAction> {
        // The 50 ms delay makes slow finish after fast, so the result is a, b, c only if the
        // wrapper keeps the given order rather than the order of arrival.
        if (group === slow) delay(50)
        return (group as Group).children
      }
    }

    assertEquals(listOf(a, b, c), CompositeIdWrapperGroup("composite", listOf(slow, loose, fast)).getChildren(session))
  }
}
