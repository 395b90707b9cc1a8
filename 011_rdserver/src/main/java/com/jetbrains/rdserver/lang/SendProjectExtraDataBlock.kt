/*
 * Builds a suspend block that, when invoked, fires one ProjectExtraDataHolder on the model's
 * sendExtraData signal.
 */
package com.jetbrains.rdserver.lang

import com.intellij.openapi.project.ProjectCustomDataSynchronizer
import com.jetbrains.codeWithMe.model.ProjectExtraDataHolder
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import kotlinx.coroutines.CoroutineScope

internal class SendProjectExtraDataBlock(
  private val model: ProjectExtrasModel,
  private val ext: ProjectCustomDataSynchronizer<*>,
  private val json: String,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The payload pairs the synchronizer's id with the given JSON string, which is sent unchanged.
    model.sendExtraData.fire(
          ProjectExtraDataHolder(ext.id, json)
    )
  }
}
