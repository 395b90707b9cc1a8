/*
 * Termination action whose message joins a constant prefix with the project's name, which is read
 * again on each access.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.project.Project
import com.jetbrains.thinclient.termination.TerminationAction

class ProjectNotifier(private val project: Project) : TerminationAction {
  companion object {
    private const val messagePrefix = ""
  }

  override val message: String
    get() = messagePrefix + project.name

  override suspend fun runAfterTermination() {
  }
}
