/*
 * Action that detaches the IDE from the current Xdebug session: it marks the connection for
 * detaching, then detaches the process handler.
 */
package com.jetbrains.php.debug.xdebug.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.php.debug.common.PhpDebugProcess
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection

class XdebugDetachFromSessionAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val debugSession = getDebugSession(e) ?: return
    // Any connection that is not an Xdebug connection returns here, so only an Xdebug connection
    // is ever flagged.
    val connection = debugSession.connection as? XdebugConnection ?: return
    connection.isToDetach = true
    debugSession.processHandler.detachProcess()
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val debugSession = getDebugSession(e)
    // The action shows only when the engine version is 3 or greater according to isOrGreaterThan;
    // a missing project, session, connection or version gives false and hides it.
    val showAction = debugSession?.connection?.engineVersion?.isOrGreaterThan(3) ?: false
    presentation.setEnabledAndVisible(showAction)
  }

  private fun getDebugSession(e: AnActionEvent): PhpDebugProcess<*>? {
    val project = e.project ?: return null
    val currentSession = XDebuggerManager.getInstance(project).currentSession
    return currentSession?.debugProcess as? PhpDebugProcess<*>
  }
}
