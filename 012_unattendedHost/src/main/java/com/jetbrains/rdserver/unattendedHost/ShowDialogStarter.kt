package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows one of the IDE's dialogs that a client asks for by name (`<command> <dialog>`): settings, plug-ins or an action's. */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // A first start is handled like a later command line, and its result is not used.
    processExternalCommandLine(args, null)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * The dialog name is the second argument, and its absence gives null. Dialogs must be shown on
   * the event-dispatch thread.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    withContext(Dispatchers.EDT, ShowRequestedDialogBlock(args.getOrNull(1), this))

  /** Performs the registered action of this id. */
  fun invokeAction(actionId: String) {
    // An unknown id throws instead of quietly doing nothing.
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action $actionId")
    action.actionPerformed(AnActionEvent(null))
  }
}
