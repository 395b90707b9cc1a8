/*
 * Serves a client action's status bar request on the backend: the model carries only an optional
 * editor id, and getData turns it into a mock status bar bound to the session's project.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost

class StatusBarTimestamp(private val session: ClientProjectSession, fileEditorId: RdFileEditorId?)
  : ActionTimestamp<StatusBarTimestampModel>(NAME, StatusBarTimestampModel(fileEditorId)) {
  companion object {
    val NAME: ActionTimestampKey<StatusBarTimestamp, StatusBarTimestampModel> =
      ActionTimestampKey(PlatformDataKeys.STATUS_BAR.name)
  }

  override fun getData(): StatusBar? {
    // the editor is only resolved while the control flag is non-zero
    val editor = if (ProjectTimestamp.controlFlag() != 0) model.fileEditorId?.let { BackendFileEditorHost.getInstance(session).getEditor(it) } else null
    // A status bar is returned even when the id is null or no editor resolves; only its editor is
    // then null.
    return BackendMockStatusBar(session.project, editor)
  }
}
