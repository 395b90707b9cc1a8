// Stand-in for the platform's Pull Members Up run from an editor: `pullUp <file> <offset>` asks the language's
// refactoring support for its pull-up handler, runs it on the member (or class) at the offset and confirms the dialog
// it opens as it stands (the member at the offset chosen, the first superclass or interface as the target), then
// writes the files changed. Nothing changed: exit code 1.
package com.intellij.idea

import com.intellij.lang.LanguageExtension
import com.intellij.lang.refactoring.RefactoringSupportProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.psi.PsiFile
import com.intellij.ui.UiInterceptors

class PullUpStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull() ?: throw IllegalArgumentException("Usage: pullUp <file> <offset>")
    val handler = LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").allForLanguage(file.language)
      .firstNotNullOfOrNull { it.pullUpHandler } ?: throw IllegalArgumentException("No pull members up for ${file.language.id}")
    val editor = editor(project, file, offset)
    UiInterceptors.register(object : UiInterceptors.UiInterceptor<DialogWrapper>(DialogWrapper::class.java) {
      // Clicks the default button of every dialog opened during the run, where the platform waits
      // for the user.
      override fun doIntercept(component: DialogWrapper) = component.clickDefaultButton()
    })
    try {
      // An empty data context, unlike the platform's action, which passes the editor's context
      // with its element and file.
      handler.invoke(project, editor, file, DataContext.EMPTY_CONTEXT)
    }
    finally {
      UiInterceptors.clear()
    }
    if (saveProjectFiles(project) == 0) throw IllegalStateException("Nothing was pulled up from offset $offset")
  }
}
