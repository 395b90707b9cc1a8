/*
 * Opens the project at the stored path with the stored OpenProjectTask and returns whatever
 * openProjectAsync yields, which may be null.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class HotStartProjectOpener(
  private val projectPath: Path,
  private val openTask: OpenProjectTask,
) {
  suspend operator fun invoke(scope: CoroutineScope): Project? {
    // Records the path with the hot start-up measurer before the open call begins.
    FUSProjectHotStartUpMeasurer.reportProjectPath(projectPath)
    return ProjectManagerEx.getInstanceEx().openProjectAsync(projectPath, openTask)
  }
}
