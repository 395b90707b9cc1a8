// Stand-in for the platform's "Complete Current Statement" (smart Enter), as a host command: `statement <file> <offset>`
// puts the caret at the offset and asks the smart Enter processors registered for the language there, else the file's
// (`lang.smartEnterProcessor`), in turn until one completes the statement; it writes the file and prints where the caret
// ends.
package com.intellij.idea

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore

class StatementStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: statement <file> <offset>")
    val editor = editor(project, file, offset)
    val processors = PROCESSORS.allForLanguage(PsiUtilCore.getLanguageAtOffset(file, offset)).ifEmpty { PROCESSORS.allForLanguage(file.language) }
    if (processors.none { it.process(project, editor, file) }) return println("no statement to complete at $offset")
    save(project, file)
    val caret = editor.caretModel.offset
    val line = editor.document.getLineNumber(caret)
    println("caret at ${line + 1}:${caret - editor.document.getLineStartOffset(line) + 1}")
  }

  companion object {
    private val PROCESSORS = LanguageExtension<SmartEnterProcessor>("com.intellij.lang.smartEnterProcessor")
  }
}
