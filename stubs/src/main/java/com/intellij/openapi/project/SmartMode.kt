// Stand-in for the platform's Project.waitForSmartMode: suspends until the project leaves dumb mode (at once when it
// is smart).
package com.intellij.openapi.project

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun Project.waitForSmartMode() {
  suspendCoroutine { continuation -> DumbService.getInstance(this).runWhenSmart { continuation.resume(Unit) } }
}
