/*
 * Computes the indent options for one file, using the settings carried by a change event when
 * there are any and otherwise reading the code style settings of the file's PSI file.
 */
package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings

internal class CurrentIndentOptionsComputable(
  private val eventSettings: CodeStyleSettings?,
  private val virtualFile: VirtualFile,
  private val project: Project
) : () -> CommonCodeStyleSettings.IndentOptions? {
  override fun invoke(): CommonCodeStyleSettings.IndentOptions? {
    val settings: CodeStyleSettings =
      if (eventSettings != null) eventSettings
      else {
        // With no PSI file for this file there are no settings to read, so the result is null.
        val psiFile: com.intellij.psi.PsiFile = VirtualFileCustomDataProvider.getPsiFileSafe(virtualFile, project) ?: return null
        CodeStyle.getSettings(psiFile)
      }
    return settings.getIndentOptionsByFile(project, virtualFile, null, true, null)
  }
}
