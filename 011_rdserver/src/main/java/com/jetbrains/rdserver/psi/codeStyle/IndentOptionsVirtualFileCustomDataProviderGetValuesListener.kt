/*
 * Listens for code style changes and forwards the settings of events that matter to one project
 * and file into a producer channel.
 */
package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent
import com.intellij.psi.codeStyle.CodeStyleSettingsListener

import kotlinx.coroutines.channels.ProducerScope

class IndentOptionsVirtualFileCustomDataProviderGetValuesListener internal constructor(
  private val project: Project,
  private val virtualFile: VirtualFile,
  private val scope: ProducerScope<CodeStyleSettings>
) : CodeStyleSettingsListener {
  override fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent) {
    // Only events of this project that concern all files or this file
    if (event.project != project) return
    // A null file means the event applies to all files, so such events pass.
    if (event.virtualFile != null && event.virtualFile != virtualFile) return
    // trySend never suspends; if the channel is closed or full, these settings are dropped.
    scope.trySend(event.settings)
  }
}
