package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The documents of the host that are kept in sync with one client session, each under an id the client knows it by. */
class BackendDocumentHost {
  /**
   * Weak keys: a document that is no longer referenced loses its synchronizer and its id.
   */
  private val synchronizers = WeakHashMap<Document, DocumentSynchronizer>()

  /** The synchronizer of a document shared with the client, or null when the client does not have it. */
  @Synchronized
  fun tryGetSynchronizer(document: Document): DocumentSynchronizer? = synchronizers[document]

  /** Shares a document with the client (once). */
  @Synchronized
  fun getOrCreateSynchronizer(document: Document): DocumentSynchronizer =
    synchronizers.getOrPut(document) { DocumentSynchronizer("document-${nextId.incrementAndGet()}") }

  /** A document shared with the client. */
  class DocumentSynchronizer(val documentId: String)

  companion object {
    /**
     * Shared by all hosts, so document ids are unique across sessions. The first id ever handed
     * out is document-1.
     */
    private val nextId = AtomicInteger()
    private val hosts = WeakHashMap<ClientAppSession, BackendDocumentHost>()

    /**
     * One host per app session, created on first request and dropped along with the session's last
     * reference.
     */
    fun getInstance(session: ClientAppSession): BackendDocumentHost = synchronized(hosts) { hosts.getOrPut(session) { BackendDocumentHost() } }
  }
}
