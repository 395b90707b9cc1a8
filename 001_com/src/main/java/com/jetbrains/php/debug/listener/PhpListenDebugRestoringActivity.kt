/*
 * Project startup activity that asks the project's external connections accepter to restore its
 * listening state.
 */
package com.jetbrains.php.debug.listener

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Launches listening from the previous session.
 * Only non-headless mode is required
 */
class PhpListenDebugRestoringActivity: ProjectActivity {
  init {
    // Throwing here makes the platform skip this activity in unit tests and in headless runs.
    if (ApplicationManager.getApplication().isUnitTestMode || ApplicationManager.getApplication().isHeadlessEnvironment) throw ExtensionNotApplicableException.create()
  }

  override suspend fun execute(project: Project) {
    PhpDebugExternalConnectionsAccepter.getInstance(project).restoreListeningState()
  }
}
