/*
 * Packages one expandGroup call on the host, together with its request, as a suspend function
 * value over a CoroutineScope, so the call can be passed around and run later.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import kotlinx.coroutines.CoroutineScope

internal class ExpandGroupBlock(
    private val host: BackendAsyncActionHost,
    private val request: AsyncActionUpdateRequest,
) : suspend (CoroutineScope) -> AsyncActionGroupExpandResponse {
    override suspend fun invoke(scope: CoroutineScope): AsyncActionGroupExpandResponse {
        try {
            return host.expandGroup(request)
        } catch (e: IllegalStateException) {
            // passThrough returns the same instance, so callers receive the original
            // IllegalStateException unchanged.
            throw passThrough(e)
        }
    }

    private companion object {
        private fun passThrough(error: IllegalStateException): IllegalStateException = error
    }
}
