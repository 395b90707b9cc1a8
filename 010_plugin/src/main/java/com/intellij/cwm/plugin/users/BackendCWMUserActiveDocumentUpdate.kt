/*
 * Publishes which document a client is editing to the active-clients model of every remote
 * session's projects, or drops that client's entry when the document has no synchronized
 * counterpart. The work runs as a queued update keyed by the client, so it happens whenever the
 * queue runs it rather than at creation.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * Passing clientId as the update identity lets a merging update queue collapse pending updates for
 * the same client into one.
 */
class BackendCWMUserActiveDocumentUpdate(
  val clientId: ClientId,
  val document: Document,
) : Update(clientId) {
  override fun run() {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession ->
      for (projectSession in appSession.projectSessions) {
        val model = projectSession.protocolModel.cwmActiveClientsModel
        // The synchronizer is looked up per application session, so every project session of one
        // remote client gets the same result.
        val sharedDocument = BackendDocumentHost.getInstance(appSession).tryGetSynchronizer(document)
        // Without a synchronized copy of the document the client no longer has an active document
        if (sharedDocument == null) model.activeClients.remove(clientId.value)
        else model.activeClients[clientId.value] = sharedDocument.documentId
      }
    }
  }
}
