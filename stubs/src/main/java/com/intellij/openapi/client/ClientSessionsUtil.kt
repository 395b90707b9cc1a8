// Stand-in for the platform's ClientSessionsUtil: walks the client sessions of the application.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

object ClientSessionsUtil {
  @JvmStatic
  fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) {
    application.getService(ClientSessionsManager::class.java).getSessions(kind).forEach(action)
  }

  /** The session of the client on whose behalf the current thread runs. */
  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession {
    val sessions = application.getService(ClientSessionsManager::class.java)
    return sessions.getSession(ClientId.current) ?: sessions.getSession(ClientId.localId)!!
  }
}
