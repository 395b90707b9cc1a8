/*
 * Shuts down the running IDE application when invoked as a suspending block.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

internal class ExitApplicationBlock internal constructor() : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Not forced, exit treated as already confirmed so no prompt appears, and no restart.
    ApplicationManager.getApplication().exit(false, true, false)
  }
}
