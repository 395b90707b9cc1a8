package com.intellij.cwm.plugin.join

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The pair-programming session the project is shared in: its id and join link, null while none runs. */
class BackendJoinLinkManager {
  /**
   * Volatile so a session started or stopped on one thread is seen on others.
   */
  @Volatile
  var currentSessionId: String? = null

  /**
   * Null while no session runs.
   */
  @Volatile
  var joinLinkData: JoinLinkData? = null

  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.service<BackendJoinLinkManager>()
  }
}
