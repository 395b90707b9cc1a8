/*
 * Suspending block that fires a prepared list of action registration models over registerActions
 * in a single call.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel
import kotlinx.coroutines.CoroutineScope

internal class RegisterActionModelsBlock internal constructor(
  private val actionsModel: AsyncActionsModel,
  private val models: List<ActionRegistrationModel>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // the models are fired whether or not timestamps are available
    ActionTimestampKey.timestamps()
    // The whole list goes out in one fire, rather than one model per call.
    actionsModel.registerActions.fire(models)
  }
}
