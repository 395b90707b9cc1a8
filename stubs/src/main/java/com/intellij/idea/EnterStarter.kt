// Stand-in for the platform's Enter key in an editor, as a host command: `enter <file> <offset>` puts the caret at the
// offset and asks the registered Enter handler delegates (`enterHandlerDelegate`) in turn before the line break, as the
// platform does: one may change the text and where the break goes, and say how far the caret then moves, or stop the
// usual Enter. Unless one stopped it, the line break is inserted there and the new line keeps the indent of the line it
// was split from (none when a delegate says to skip it); then the delegates' after-Enter step runs. It writes the file
// and prints where the caret ends.
package com.intellij.idea

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

class EnterStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: enter <file> <offset>")
    val editor = editor(project, file, offset)
    val document = editor.document
    val context = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> editor
        CommonDataKeys.PSI_FILE.name -> file
        else -> null
      }
    }
    val caretOffset = Ref(offset)
    val caretAdvance = Ref(0)
    var result = EnterHandlerDelegate.Result.Default
    for (delegate in EnterHandlerDelegate.EP_NAME.extensionList) {
      val answer = delegate.preprocessEnter(file, editor, caretOffset, caretAdvance, context, null)
      if (answer == EnterHandlerDelegate.Result.Continue) continue
      result = answer
      break
    }
    if (result != EnterHandlerDelegate.Result.Stop) {
      val at = caretOffset.get()
      val line = document.getLineNumber(at)
      val text = document.charsSequence
      // The new line copies the split line's leading spaces and tabs up to the break, whereas the
      // platform's Enter has the code style compute the new line's indent.
      var indentEnd = document.getLineStartOffset(line)
      while (indentEnd < at && (text[indentEnd] == ' ' || text[indentEnd] == '\t')) indentEnd++
      val indent = if (result == EnterHandlerDelegate.Result.DefaultSkipIndent) "" else text.substring(document.getLineStartOffset(line), indentEnd)
      document.insertString(at, "\n" + indent)
      editor.caretModel.moveToOffset(at + 1 + indent.length + caretAdvance.get())
      PsiDocumentManager.getInstance(project).commitDocument(document)
      for (delegate in EnterHandlerDelegate.EP_NAME.extensionList) {
        if (delegate.postProcessEnter(file, editor, context) == EnterHandlerDelegate.Result.Stop) break
      }
    }
    save(project, file)
    val caret = editor.caretModel.offset
    val caretLine = document.getLineNumber(caret)
    println("caret at ${caretLine + 1}:${caret - document.getLineStartOffset(caretLine) + 1}")
  }
}
