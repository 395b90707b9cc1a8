// Stand-in for the platform's TrackingUtil: runs a tracked activity of a project (see trackActivity).
package com.intellij.platform.backend.observation

import com.intellij.openapi.project.Project

object TrackingUtil {
  suspend fun <T> trackActivity(project: Project, key: ActivityKey, action: suspend () -> T): T = project.trackActivity(key, action)
}
