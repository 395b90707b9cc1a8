/*
 * Removes a departed client's id from the active-clients list that each remote session's project
 * sessions publish through the protocol model.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

/**
 * Passing the client id as the Update identity lets a merging update queue collapse repeated
 * requests for the same client into one run.
 */
class BackendCWMUserFileClosedUpdate internal constructor(internal val currentClientId: ClientId) : Update(currentClientId) {
  override fun run() {
    // Drop the client from the active clients of every remote project session
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession ->
      for (projectSession in appSession.projectSessions) {
        val activeClients = projectSession.protocolModel.cwmActiveClientsModel.activeClients
        activeClients.remove(currentClientId.value)
      }
    }
  }
}
