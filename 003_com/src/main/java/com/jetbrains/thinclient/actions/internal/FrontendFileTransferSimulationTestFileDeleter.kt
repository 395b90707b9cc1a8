/*
 * Deletes one fixed file as a suspending function of a CoroutineScope, so callers can run it as a
 * step.
 */
package com.jetbrains.thinclient.actions.internal

import java.io.File
import kotlinx.coroutines.CoroutineScope

// Removes the generated test file.
internal class FrontendFileTransferSimulationTestFileDeleter(
  private val file: File
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    file.delete()
  }
}
