/*
 * Packages one editor's model creation as a suspend function value that takes a CoroutineScope, so
 * the host call runs only when the block is invoked.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import kotlinx.coroutines.CoroutineScope

// Builds the model of one editor inside a composite.
internal class CreateEditorModelBlock(
  private val host: BackendFileEditorHost,
  private val compositeId: RdFileEditorCompositeId,
  private val editor: FileEditorWithProvider
) : suspend (CoroutineScope) -> FileEditorIdAndModel {
  /**
   * Forwards the composite id and editor captured at construction to the host, so each invocation
   * repeats the same request.
   */
  override suspend fun invoke(scope: CoroutineScope): FileEditorIdAndModel {
    return host.createEditorModelAsync(compositeId, editor)
  }
}
