/*
 * Suggests the short names of Eloquent Model subclasses found in the PHP index, waiting for
 * indexing through smartReadAction. Classes whose file path contains `vendor` or `_ide_helper` are
 * left out.
 */
package com.jetbrains.php.terminal

import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.project.Project
import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import com.jetbrains.php.PhpIndex
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCompletionSuggestion

class SuggestModels(private val project: Project) {

  suspend operator fun invoke(runtime: ShellRuntimeContext): List<ShellCompletionSuggestion> {
    val models = smartReadAction(project) {
      val result = arrayListOf<String>()
      PhpIndex.getInstance(project)
        .processAllSubclasses(
          "\\Illuminate\\Database\\Eloquent\\Model",
          { phpClass ->
            val path = phpClass.containingFile?.virtualFile?.path
            // A plain substring test, so any path segment containing these words excludes the
            // class; classes without a file are skipped.
            if (path != null && !path.contains("vendor") && !path.contains("_ide_helper")) {
              result.add(phpClass.name)
            }
            // Returning true lets the index visit every remaining subclass.
            true
          }
        )
      result
    }
    return models.map { ShellCompletionSuggestion(it) }
  }
}
