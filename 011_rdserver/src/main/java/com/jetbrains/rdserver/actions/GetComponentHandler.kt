/*
 * Answers component requests as a suspend lifetime-receiver function, passing each request and its
 * lifetime straight to the host's getComponent.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.ActionComponentRequest
import com.jetbrains.rd.util.lifetime.Lifetime

private class GetComponentHandler(private val host: BackendAsyncActionHost) : suspend Lifetime.(ActionComponentRequest) -> BeControl {
  override suspend fun invoke(lifetime: Lifetime, request: ActionComponentRequest): BeControl {
    // Called before delegating, so it runs for every request, even when getComponent later throws.
    ActionTimestampKey.timestamps()

    return host.getComponent(lifetime, request)
  }
}
