// Stand-in for the platform's Observation: waits until a project's background configuration is done, that is until
// the work queued on the event thread has run and no registered ActivityTracker is in progress.
package com.intellij.platform.backend.observation

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

object Observation {
  private val EP_NAME = ExtensionPointName.create<ActivityTracker>("com.intellij.activityTracker")

  suspend fun awaitConfiguration(project: Project) {
    do {
      ApplicationManager.getApplication().invokeAndWait {}
      val busy = EP_NAME.extensionList.filter { it.isInProgress(project) }
      for (tracker in busy) tracker.awaitConfiguration(project)
    }
    while (busy.isNotEmpty())
  }
}
