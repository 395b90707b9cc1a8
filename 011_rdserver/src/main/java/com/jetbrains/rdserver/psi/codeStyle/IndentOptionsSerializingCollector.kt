package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import kotlinx.coroutines.flow.FlowCollector

// Maps each code style change (null: the settings now) to the file's current indent options and emits them written out;
// a file without options emits nothing.
internal class IndentOptionsSerializingCollector(
  private val downstream: FlowCollector<ByteArray>,
  private val virtualFile: VirtualFile,
  private val project: Project,
) : FlowCollector<CodeStyleSettings?> {
  override suspend fun emit(value: CodeStyleSettings?) {
    // Computed under a read action because it reads PSI and code style settings. A null result
    // skips this value without ending the flow.
    val options = ReadAction.compute(CurrentIndentOptionsComputable(value, virtualFile, project))
      ?: return
    downstream.emit(IndentOptionsVirtualFileCustomDataProvider.serialize(options))
  }
}
