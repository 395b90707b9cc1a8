package com.intellij.cwm.host.session.services

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.HostConnectionManager

/** The connection services of a shared project. */
class ConnectionServices(private val project: Project) {
  /** The manager of the clients' connections to this host. */
  fun connectionService(): Any = project.service<HostConnectionManager>()

  companion object {
    // One instance per project, kept by the project's service container.
    fun getInstance(project: Project): ConnectionServices = project.service<ConnectionServices>()
  }
}
