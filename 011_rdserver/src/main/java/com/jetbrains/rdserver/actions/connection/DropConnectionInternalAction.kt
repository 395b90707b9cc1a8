/*
 * Hides or shows an internal-only action that cuts the transport under live remote client
 * connections. Its update shows it only in internal mode while at least one remote session reports
 * connected. Performing it calls the companion function, which other code can also call directly.
 */
package com.jetbrains.rdserver.actions.connection

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.getApplication
import com.jetbrains.rdserver.core.isConnected
import com.jetbrains.rdserver.lifecycle.ClientConnections
import org.jetbrains.annotations.ApiStatus

class DropConnectionInternalAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread, so scanning sessions in update doesn't block the UI
    // thread.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Visibility is recomputed on each update from the current connected state of remote sessions.
    e.presentation.setVisible(getApplication().isInternal && getApplication().sessions(ClientKind.REMOTE).any { it.isConnected().value })
  }

  override fun actionPerformed(e: AnActionEvent) {
    terminateWireTransport()
  }

  companion object {
    val logger: Logger = Logger.getInstance(Companion::class.java)

    // Terminates the underlying transport of every connection of every remote session.
    @ApiStatus.Internal
    fun terminateWireTransport() {
      logger.info("")
      for (session in getApplication().sessions(ClientKind.REMOTE)) {
        for (connection in ClientConnections.getInstance(session).connectionModel().connections()) {
          // The safe calls skip any connection whose transport state isn't a split-model transport
          // or has no wire transport, instead of throwing.
          connection.transport().state().asSplitModelTransport()?.wireTransport()?.terminate()
        }
      }
    }
  }
}
