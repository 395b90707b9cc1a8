// Stand-in for the platform's Introduce Variable/Constant/Field/Parameter actions run from an editor:
// `introduce <file> <start> <end> [variable|constant|field|parameter]` selects the range, runs that introduce handler
// (variable when none is named) of the refactoring support registered for the file's language, takes the name it
// suggests for the declaration (as Enter in its in-place template does) and writes the files it changed (the code it
// inserted laid out by the postponed formatting of its command). Asked which
// occurrences to replace, no one can answer here: only the selected one is. A selection the handler refuses (its
// message is logged) ends with exit code 1.
package com.intellij.idea

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.lang.LanguageExtension
import com.intellij.lang.refactoring.RefactoringSupportProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.refactoring.RefactoringActionHandler

class IntroduceStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val start = args.getOrNull(0)?.toIntOrNull()
    val end = args.getOrNull(1)?.toIntOrNull()
    val kind = args.getOrNull(2) ?: "variable"
    if (start == null || end == null || start > end) throw IllegalArgumentException("Usage: introduce <file> <start> <end> [variable|constant|field|parameter]")
    val handler = LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").allForLanguage(file.language)
      .firstNotNullOfOrNull { handler(it, kind) } ?: throw IllegalArgumentException("No introduce $kind for ${file.language.id}")
    val editor = editor(project, file, end)
    editor.selectionModel.setSelection(start, end)
    handler.invoke(project, editor, file, DataContext.EMPTY_CONTEXT)
    TemplateManagerImpl.getTemplateState(editor)?.gotoEnd(false)
    if (saveProjectFiles(project) == 0) throw IllegalStateException("Nothing was introduced for $start..$end")
  }

  private fun handler(provider: RefactoringSupportProvider, kind: String): RefactoringActionHandler? = when (kind) {
    "variable" -> provider.introduceVariableHandler
    "constant" -> provider.introduceConstantHandler
    "field" -> provider.introduceFieldHandler
    "parameter" -> provider.introduceParameterHandler
    else -> throw IllegalArgumentException("Unknown kind $kind: variable, constant, field or parameter")
  }
}
