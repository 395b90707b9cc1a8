// Stand-in for the platform's coroutine readAction: computes the value under the read lock.
package com.intellij.openapi.application

/**
 * Unlike the platform, this is not cancelled or restarted when a write action is pending.
 */
suspend fun <T> readAction(action: () -> T): T = ReadAction.compute<T> { action() }
