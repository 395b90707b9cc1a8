// Stand-in for the platform's ClientSessionsManager: the application's client sessions, the local one always among them.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.APP)
class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList(listOf(ClientAppSession(ClientId.localId, ClientKind.LOCAL)))

  /** Adds the session of a user who connected. */
  fun registerSession(session: ClientAppSession) {
    sessions.add(session)
  }

  fun getSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { kind.matches(it.type) }

  fun getSession(clientId: ClientId): ClientAppSession? = sessions.firstOrNull { it.clientId == clientId }

  companion object {
    @JvmStatic
    fun getInstance(): ClientSessionsManager =
      ApplicationManager.getApplication().getService(ClientSessionsManager::class.java)

    @JvmStatic
    fun getAppSessions(kind: ClientKind): List<ClientAppSession> = getInstance().getSessions(kind)

    @JvmStatic
    fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      getAppSessions(kind).map { it.getProjectSession(project) }

    @JvmStatic
    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
      getInstance().getSession(clientId)?.getProjectSession(project)
  }
}
