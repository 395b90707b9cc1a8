/*
 * Packages one rearrangeActions call on the host, together with its rearrange request, as a
 * suspend function value over a CoroutineScope that yields the same response type as a group
 * expand.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import kotlinx.coroutines.CoroutineScope

internal class RearrangeActionsBlock(
    private val host: BackendAsyncActionHost,
    private val request: AsyncActionRearrangeRequest,
) : suspend (CoroutineScope) -> AsyncActionGroupExpandResponse {
    override suspend fun invoke(scope: CoroutineScope): AsyncActionGroupExpandResponse {
        try {
            return host.rearrangeActions(request)
        } catch (e: IllegalStateException) {
            // The rethrown object is the caught one, because passThrough returns its argument
            // unchanged.
            throw passThrough(e)
        }
    }

    private companion object {
        private fun passThrough(error: IllegalStateException): IllegalStateException = error
    }
}
