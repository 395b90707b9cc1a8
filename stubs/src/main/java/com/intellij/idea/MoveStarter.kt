// Stand-in for the platform's Move refactoring run from an editor: `move <file> <offset> <folder>` takes the
// declaration named at the offset (or that a reference there resolves to), asks the registered move handlers in turn
// whether one moves it, or else the file that holds it, into the folder (made when missing), runs the first that
// does (as a drag and drop of it onto the folder does), and writes the files changed and moved. Nothing a handler
// takes: exit code 1, nothing written.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.refactoring.move.MoveHandlerDelegate
import java.io.File

class MoveStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull()
    val target = args.getOrNull(1)
    if (offset == null || target == null) throw IllegalArgumentException("Usage: move <file> <offset> <folder>")
    editor(project, file, offset)
    val element = declarationAt(file, offset) ?: throw IllegalArgumentException("Nothing to move at offset $offset")
    val folder = File(project.basePath!!).resolve(target).absoluteFile.normalize()
    folder.mkdirs()
    val directory = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.path)?.let { PsiManager.getInstance(project).findDirectory(it) }
      ?: throw IllegalArgumentException("Not a folder of the project: $folder")
    val candidates = listOf(arrayOf(element), arrayOf<PsiElement>(element.containingFile))
    val (handler, elements) = candidates.firstNotNullOfOrNull { elements ->
      MoveHandlerDelegate.EP_NAME.extensionList.firstOrNull { it.supportsLanguage(file.language) && it.canMove(elements, directory, null) }
        ?.let { it to elements }
    } ?: throw IllegalArgumentException("No move handler moves ${element.containingFile.name} into $folder")
    handler.doMove(project, elements, directory, null)
    val root = LocalFileSystem.getInstance().refreshAndFindFileByPath(project.basePath!!)!!
    val written = files(root).mapNotNull { PsiManager.getInstance(project).findFile(it) }.count { save(project, it) }
    if (written == 0 && File(file.virtualFile.path).exists()) throw IllegalStateException("The move was not done")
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

  private fun files(root: VirtualFile): Sequence<VirtualFile> = sequence {
    for (child in root.children.sortedBy { it.name }) {
      if (child.isDirectory) yieldAll(files(child)) else yield(child)
    }
  }
}
