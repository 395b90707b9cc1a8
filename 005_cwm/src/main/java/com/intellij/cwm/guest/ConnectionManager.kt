/*
 * Counts the guest client sessions of one project by asking ClientSessionsManager for that
 * project's sessions of kind GUEST.
 */
package com.intellij.cwm.guest

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

/** The guests connected to the project. */
class ConnectionManager(private val project: Project) {
  fun guestsCount(): Int = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size
}
