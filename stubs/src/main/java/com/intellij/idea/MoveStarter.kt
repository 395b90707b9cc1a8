// Stand-in for the platform's Move refactoring run from an editor: `move <file> <offset> <target>` takes the
// declaration named at the offset (or that a reference there resolves to). A target that is a folder of the project:
// the registered move handlers are asked in turn whether one moves the declaration, or else the file that holds it,
// into the folder, and the first that does runs (as a drag and drop onto the folder does). Any other target is a name
// typed into the move dialog: the first handler that takes the declaration at the caret (F6) opens its dialog, which
// gets the name in its first text field and is confirmed. The files changed and moved are written. Nothing a handler
// takes: exit code 1, nothing written.
package com.intellij.idea

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.move.MoveHandlerDelegate
import com.intellij.ui.EditorTextField
import com.intellij.ui.UiInterceptors
import com.intellij.util.ui.UIUtil
import java.io.File

class MoveStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull()
    val target = args.getOrNull(1)
    if (offset == null || target == null) throw IllegalArgumentException("Usage: move <file> <offset> <folder or name>")
    val editor = editor(project, file, offset)
    val element = declarationAt(file, offset) ?: throw IllegalArgumentException("Nothing to move at offset $offset")
    val folder = File(project.basePath!!).resolve(target).absoluteFile.normalize()
    val path = file.virtualFile.path
    if (!folder.isDirectory) {
      moveByDialog(project, file, editor, element, target)
    }
    else {
      moveIntoFolder(project, file, element, folder)
    }
    val written = saveProjectFiles(project)
    if (written == 0 && File(path).exists()) throw IllegalStateException("The move was not done")
  }

  /** The first handler that takes the element at the caret opens its dialog; the name goes into its first text field, then OK. */
  private fun moveByDialog(project: Project, file: PsiFile, editor: Editor, element: PsiElement, name: String) {
    UiInterceptors.register(object : UiInterceptors.UiInterceptor<DialogWrapper>(DialogWrapper::class.java) {
      override fun doIntercept(component: DialogWrapper) {
        val field = UIUtil.findComponentOfType(component.rootPane, EditorTextField::class.java)
          ?: throw IllegalArgumentException("The move dialog has no field to type $name into")
        field.text = name
        component.clickDefaultButton()
      }
    })
    try {
      MoveHandlerDelegate.EP_NAME.extensionList.firstOrNull {
        it.supportsLanguage(file.language) && it.tryToMove(element, project, DataContext.EMPTY_CONTEXT, null, editor)
      } ?: throw IllegalArgumentException("No move handler moves ${(element as? PsiNamedElement)?.name}")
    }
    finally {
      UiInterceptors.clear()
    }
  }

  /** The first handler that moves the element, or else its file, into the folder (as a drag and drop onto it). */
  private fun moveIntoFolder(project: Project, file: PsiFile, element: PsiElement, folder: File) {
    val directory = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.path)?.let { PsiManager.getInstance(project).findDirectory(it) }
      ?: throw IllegalArgumentException("Not a folder of the project: $folder")
    val candidates = listOf(arrayOf(element), arrayOf<PsiElement>(element.containingFile))
    val (handler, elements) = candidates.firstNotNullOfOrNull { elements ->
      MoveHandlerDelegate.EP_NAME.extensionList.firstOrNull { it.supportsLanguage(file.language) && it.canMove(elements, directory, null) }
        ?.let { it to elements }
    } ?: throw IllegalArgumentException("No move handler moves ${element.containingFile.name} into $folder")
    handler.doMove(project, elements, directory, null)
  }

  /** The declaration a reference at the offset resolves to, else the declaration whose name stands at the offset. */
  private fun declarationAt(file: PsiFile, offset: Int): PsiElement? {
    var element = file.findElementAt(offset)
    while (element != null && element !is PsiFile) {
      val reference = element.reference
      if (reference != null && reference.rangeInElement.shiftRight(element.textRange.startOffset).containsOffset(offset)) {
        reference.resolve()?.let { return it }
      }
      if (element is PsiNameIdentifierOwner && element.nameIdentifier?.textRange?.containsOffset(offset) == true) return element
      element = element.parent
    }
    return null
  }
}
