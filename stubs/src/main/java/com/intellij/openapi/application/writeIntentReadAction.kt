// Stand-in for the platform's writeIntentReadAction: runs an action on the AWT event thread under the read lock.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only a read lock is taken here, not the platform's write-intent lock.
 */
suspend fun <T> writeIntentReadAction(action: () -> T): T = withContext(Dispatchers.EDT) { ReadAction.compute<T> { action() } }
