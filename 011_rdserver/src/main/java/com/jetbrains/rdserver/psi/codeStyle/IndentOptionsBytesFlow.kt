/*
 * Turns a flow of code style changes into a cold flow of serialized indent options: each collect
 * subscribes upstream anew, through a collector bound to this file and project.
 */
package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IndentOptionsBytesFlow(private val upstream: Flow<CodeStyleSettings?>, private val virtualFile: VirtualFile, private val project: Project) : Flow<ByteArray> {
  override suspend fun collect(collector: FlowCollector<ByteArray>) {
    upstream.collect(IndentOptionsSerializingCollector(collector, virtualFile, project))
  }
}
