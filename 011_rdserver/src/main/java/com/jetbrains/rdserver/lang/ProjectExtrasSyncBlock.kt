package com.jetbrains.rdserver.lang

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope

// Runs the project extras synchronization for a session inside a supervisor scope.
internal class ProjectExtrasSyncBlock internal constructor(
  private val session: ClientProjectSession,
  private val model: ProjectExtrasModel
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // supervisorScope waits for every synchronizer launched inside it, and one synchronizer's
    // failure cancels neither the others nor this scope.
    supervisorScope(SynchronizersBlock(session, model))
  }
}
