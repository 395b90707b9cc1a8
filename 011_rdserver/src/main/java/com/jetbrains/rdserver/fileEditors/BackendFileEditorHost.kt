package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.RdFileEditorId
import java.util.concurrent.ConcurrentHashMap

/** The file editors that the backend shows a client in one project, by the ids the client knows them by. */
class BackendFileEditorHost private constructor() {
  private val editors = ConcurrentHashMap<RdFileEditorId, FileEditor>()

  /** The editor of this id, while the client has it open. */
  fun getEditor(id: RdFileEditorId): FileEditor? = editors[id]

  companion object {
    private val hosts = ConcurrentHashMap<ClientProjectSession, BackendFileEditorHost>()

    /**
     * One host per client project session, made on the first request and returned on every later
     * one.
     */
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = hosts.getOrPut(session) { BackendFileEditorHost() }
  }
}
