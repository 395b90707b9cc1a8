/*
 * Writes all unsaved documents to disk inside a write action on the EDT, suspending the caller
 * until it completes.
 */
package com.jetbrains.rdserver.lifecycle

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager

internal class SaveDocumentsAction {
  suspend fun run() {
    edtWriteAction {
      FileDocumentManager.getInstance().saveAllDocuments()
    }
  }
}
