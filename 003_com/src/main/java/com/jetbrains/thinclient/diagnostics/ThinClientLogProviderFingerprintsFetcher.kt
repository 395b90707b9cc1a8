/*
 * Requests the project's fingerprints data through its diagnostics model as a suspending call; the
 * class is itself a suspend function type, so a caller invokes an instance directly and gets null
 * once ten seconds pass without a reply.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.thinclient.connection.ProjectModelLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/** Возвращает данные fingerprints проекта или `null`, если они не пришли вовремя. */
internal class ThinClientLogProviderFingerprintsFetcher(
    private val project: Project
) : suspend (CoroutineScope) -> FingerprintsData? {
    override suspend fun invoke(scope: CoroutineScope): FingerprintsData? =
        withTimeoutOrNull(10.seconds) {
            // The model is looked up anew on each invocation rather than held by the instance,
            // which keeps only the project.
            ProjectModelLocator.getModel(project)
                .codeWithMeDiagnosticsModel
                .getFingerprints
                .startSuspending(Unit)
        }
}
