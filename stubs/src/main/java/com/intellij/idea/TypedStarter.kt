// Stand-in for the platform's typing of a character into an editor, as a host command: `typed <file> <offset> <char>`
// puts the caret at the offset of an editor coloured by the file's editor highlighter and asks the registered typed
// handler delegates (`typedHandler`) in turn, as the platform does: first whether a popup is due (this host opens none),
// then before the character is typed (one may type it itself, or do something else instead, and stop the others);
// unless one stopped it, the character is typed at the caret, and then the delegates' after-typing step runs. It writes
// the file and prints where the caret ends.
package com.intellij.idea

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.EditorModificationUtilEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

class TypedStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull()
    val c = args.getOrNull(1)?.singleOrNull()
    if (offset == null || c == null) throw IllegalArgumentException("Usage: typed <file> <offset> <char>")
    val editor = editor(project, file, offset)
    (editor as EditorEx).highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, file.virtualFile)
    val delegates = TypedHandlerDelegate.EP_NAME.extensionList
    for (delegate in delegates) {
      if (delegate.checkAutoPopup(c, project, editor, file) == TypedHandlerDelegate.Result.STOP) break
    }
    if (delegates.none { it.beforeCharTyped(c, project, editor, file, file.fileType) == TypedHandlerDelegate.Result.STOP }) {
      EditorModificationUtilEx.insertStringAtCaret(editor, c.toString())
      PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      for (delegate in delegates) {
        if (delegate.charTyped(c, project, editor, file) == TypedHandlerDelegate.Result.STOP) break
      }
    }
    save(project, file)
    val caret = editor.caretModel.offset
    val line = editor.document.getLineNumber(caret)
    println("caret at ${line + 1}:${caret - editor.document.getLineStartOffset(line) + 1}")
  }
}
