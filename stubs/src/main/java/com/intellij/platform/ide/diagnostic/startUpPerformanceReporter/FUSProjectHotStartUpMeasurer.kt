// Stand-in for the platform's start-up usage statistics: the statistics service is not rebuilt, so nothing is reported.
package com.intellij.platform.ide.diagnostic.startUpPerformanceReporter

import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object FUSProjectHotStartUpMeasurer {
  fun reportProjectPath(projectPath: Path) {
  }

  fun getContextElementToPass(): CoroutineContext = EmptyCoroutineContext
}
