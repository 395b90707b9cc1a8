package com.jetbrains.rdserver.lang

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.ProjectCustomDataSynchronizer
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Follows each registered synchronizer in a child of the supervisor scope, so that one failing stops no other.
internal class SynchronizersBlock(
  private val session: ClientProjectSession,
  private val model: ProjectExtrasModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Each registered synchronizer gets its own child. An empty extension list launches nothing
    // and returns at once.
    for (ext in ProjectCustomDataSynchronizer.EP_NAME.extensionList) {
      scope.launch(block = SynchronizerValuesSender(session, model, ext))
    }
  }
}
