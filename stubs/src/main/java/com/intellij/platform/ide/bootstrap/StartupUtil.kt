// Stand-in for the platform's start-up state: the launcher stand-in has started the application before any part runs.
package com.intellij.platform.ide.bootstrap

import kotlinx.coroutines.CompletableDeferred

object StartupUtil {
  @JvmField
  val isInitialStart: CompletableDeferred<Boolean> = CompletableDeferred(true)
}
