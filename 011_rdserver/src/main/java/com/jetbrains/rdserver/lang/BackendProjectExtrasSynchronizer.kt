package com.jetbrains.rdserver.lang

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Sends a client the data of each registered project data synchronizer of its project, now and as it changes. */
class BackendProjectExtrasSynchronizer(private val lifetime: Lifetime) {
  /**
   * Launched in the lifetime's scope, so syncing stops when the lifetime ends. The returned job
   * lets a caller cancel it earlier.
   */
  fun projectSessionInitialized(session: ClientProjectSession, model: ProjectExtrasModel): Job =
    lifetime.coroutineScope.launch(block = ProjectExtrasSyncBlock(session, model))
}
