// Stand-in for the platform's ClientProjectSession: one user's session in one project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class ClientProjectSession(val project: Project, val appSession: ClientAppSession) {
  val clientId: ClientId get() = appSession.clientId

  val isLocal: Boolean get() = appSession.type == ClientKind.LOCAL

  val isController: Boolean get() = appSession.isController

  override fun toString(): String = "ClientProjectSession($clientId, ${project.name})"
}
