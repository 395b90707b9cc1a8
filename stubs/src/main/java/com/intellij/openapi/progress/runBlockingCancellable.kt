// Stand-in for the platform's runBlockingCancellable: runs the coroutine to its end on the calling thread.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Plain runBlocking: a cancelled progress indicator does not cancel the coroutine, unlike the
 * platform's.
 */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
