// Stand-in for the platform's ActivityTracker: a plug-in's background configuration of a project that can be waited
// for (registered as com.intellij.activityTracker; Observation.awaitConfiguration asks them).
package com.intellij.platform.backend.observation

import com.intellij.openapi.project.Project

interface ActivityTracker {
  fun getPresentableName(): String

  suspend fun isInProgress(project: Project): Boolean

  suspend fun awaitConfiguration(project: Project)
}
