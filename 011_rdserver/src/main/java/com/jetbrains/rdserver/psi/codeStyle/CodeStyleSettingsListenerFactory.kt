/*
 * Creates, inside a producer coroutine, a code style listener bound to one project and file that
 * pushes changed settings into the producer's channel.
 */
package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsListener

import kotlinx.coroutines.channels.ProducerScope

internal class CodeStyleSettingsListenerFactory(private val project: Project, private val virtualFile: VirtualFile) : suspend (ProducerScope<CodeStyleSettings?>) -> CodeStyleSettingsListener {
  override suspend fun invoke(scope: ProducerScope<CodeStyleSettings?>): CodeStyleSettingsListener {
    // Null goes out first so a collector gets a value at once; null makes the indent computation
    // read the file's current settings.
    scope.trySend(null)
    return IndentOptionsVirtualFileCustomDataProviderGetValuesListener(project, virtualFile, scope)
  }
}
