/*
 * Packages one updateAction call on the host, together with its request, as a suspend function
 * value over a CoroutineScope that yields the action's presentation when run.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import kotlinx.coroutines.CoroutineScope

internal class UpdateActionBlock(
    private val host: BackendAsyncActionHost,
    private val request: AsyncActionUpdateRequest,
) : suspend (CoroutineScope) -> PresentationModel {
    override suspend fun invoke(scope: CoroutineScope): PresentationModel {
        try {
            return host.updateAction(request)
        } catch (e: IllegalStateException) {
            throw passThrough(e)
        }
    }

    private companion object {
        /**
         * Identity function, so the rethrow leaves the caught exception's type and stack trace
         * intact.
         */
        private fun passThrough(error: IllegalStateException): IllegalStateException = error
    }
}
