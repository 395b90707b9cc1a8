/*
 * Suspending block that hands sending the whole action registry over the given actions model to
 * the host, guarded by a timestamps check.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionsModel
import kotlinx.coroutines.CoroutineScope

internal class SendActionRegistryBlock internal constructor(
  private val host: BackendActionsRegistrationHost,
  private val model: AsyncActionsModel
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // nothing is sent when no timestamps are available
    ActionTimestampKey.timestamps() ?: return
    host.sendActionRegistry(model)
  }
}
