/*
 * Packages one getChildren call on the host, together with its request, as a suspend function
 * value over a CoroutineScope that yields the group's child action registrations when run.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import kotlinx.coroutines.CoroutineScope

internal class GetChildrenBlock(
    private val host: BackendAsyncActionHost,
    private val request: AsyncActionUpdateRequest,
) : suspend (CoroutineScope) -> List<ActionRegistrationModel> {
    override suspend fun invoke(scope: CoroutineScope): List<ActionRegistrationModel> {
        try {
            return host.getChildren(request)
        } catch (e: IllegalStateException) {
            throw passThrough(e)
        }
    }

    private companion object {
        /**
         * Hands back the same exception instance, so the rethrow keeps the original object and
         * stack trace.
         */
        private fun passThrough(error: IllegalStateException): IllegalStateException = error
    }
}
