// Stand-in for the platform's Reformat Code action: `format <file>` builds the formatting model of the file with the
// formatting model builder registered for its language, applies it (FormatterImpl, with the project's code style) and
// writes the file.
package com.intellij.idea

import com.intellij.application.options.CodeStyle
import com.intellij.formatting.FormatterImpl
import com.intellij.formatting.FormattingContext
import com.intellij.lang.LanguageFormatting
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

class FormatStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val builder = LanguageFormatting.INSTANCE.forContext(file)
      ?: throw IllegalArgumentException("No formatter is registered for ${file.language.id}")
    val model = builder.createModel(FormattingContext.create(file))
    val options = CodeStyle.getSettings(file).getIndentOptionsByFile(project, file.virtualFile, null, false, null)
    val document = PsiDocumentManager.getInstance(project).getDocument(file)
    document.setText(FormatterImpl.format(model, document.text, options))
    if (!save(project, file)) println("no change")
  }
}
