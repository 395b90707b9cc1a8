// Stand-in for the platform's ProjectManagerEx: opens a project folder through the ProjectManager stand-in.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path

class ProjectManagerEx private constructor() {
  /**
   * The options are ignored here; the platform applies them when opening.
   */
  suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project? =
    ProjectManager.getInstance().loadAndOpenProject(projectStoreBaseDir.toString())

  companion object {
    private val instance = ProjectManagerEx()

    @JvmStatic
    fun getInstanceEx(): ProjectManagerEx = instance
  }
}
