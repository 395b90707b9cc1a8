/*
 * Collects one synchronizer's value flow for the session's project and launches a separate send
 * block per value in the given scope, so one value's send does not hold up collecting the next.
 */
package com.jetbrains.rdserver.lang

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.ProjectCustomDataSynchronizer
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Sends each value of one synchronizer, written as JSON of its type, to the client.
internal class SynchronizerValuesSender(
  private val session: ClientProjectSession,
  private val model: ProjectExtrasModel,
  private val ext: ProjectCustomDataSynchronizer<*>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Built once from the declared data type and reused for every collected value.
    val serializer = serializer(ext.dataType)
    ext.getValues(session.project).collect { value ->
      val json = Json.encodeToString(serializer, value)
      scope.launch(block = SendProjectExtraDataBlock(model, ext, json))
    }
  }
}
