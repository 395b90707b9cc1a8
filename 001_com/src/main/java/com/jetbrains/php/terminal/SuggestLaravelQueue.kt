/*
 * Suggests Laravel queue connection names from the project's config/queue.php: the string keys of
 * the `connections` entry in the file's first array literal become suggestions. The PSI is read
 * inside a read action, and a missing file, array or entry yields an empty list.
 */
package com.jetbrains.php.terminal

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCompletionSuggestion

class SuggestLaravelQueue(private val project: Project) {

  suspend operator fun invoke(runtime: ShellRuntimeContext): List<ShellCompletionSuggestion> {
    val queueFilePath = "config/queue.php"
    // The path is resolved against the guessed project directory, not the terminal's current
    // folder.
    val configFile = ProjectUtil.guessProjectDir(project)
      ?.findFileByRelativePath(queueFilePath)
      ?: return emptyList()

    return readAction {
      val phpFile = PsiManager.getInstance(project).findFile(configFile) as PhpFile?
      val rootArray = phpFile?.let {
        // This is the first array literal found in the file, which for a `return [...]` config is
        // the top-level array.
        PsiTreeUtil.findChildOfType(
          it,
          ArrayCreationExpression::class.java
        )
      }

      val connections = rootArray?.hashElements
        ?.firstOrNull { (it.key as? StringLiteralExpression)?.contents == "connections" }
        ?.value
        ?.let { it as? ArrayCreationExpression }

      // Entries whose key is not a string literal, such as plain list items, are skipped.
      connections?.hashElements
        ?.mapNotNull { it.key as? StringLiteralExpression }?.map { ShellCompletionSuggestion(it.contents)}
             ?: emptyList()
    }
  }
}
