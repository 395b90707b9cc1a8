// Stand-in for the platform's ClientAppSession: the application-level session of one user (local, guest or controller).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

open class ClientAppSession(val clientId: ClientId, val type: ClientKind) {
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  val projectSessions: List<ClientProjectSession> get() = sessions

  val isController: Boolean get() = type == ClientKind.CONTROLLER

  /** The session of this user in [project], made on first request. */
  @Synchronized
  fun getProjectSession(project: Project): ClientProjectSession =
    sessions.firstOrNull { it.project == project } ?: ClientProjectSession(project, this).also { sessions.add(it) }

  override fun toString(): String = "ClientAppSession($clientId, $type)"
}
