// Stand-in for the platform's rename refactoring run from an editor: `rename <file> <offset> <newName>` finds the
// element named at the offset (the declaration its reference resolves to, or the declaration whose name is there),
// checks the new name with the registered rename input validators, renames the element and what its rename processor
// renames with it, changes every reference found in the project, and writes the changed files. A name the validators
// refuse, or a conflict the processor finds, stops it (exit code 1, nothing written).
package com.intellij.idea

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.rename.RenameInputValidator
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.util.ProcessingContext

class RenameStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull()
    val newName = args.getOrNull(1)
    if (offset == null || newName == null) throw IllegalArgumentException("Usage: rename <file> <offset> <newName>")
    editor(project, file, offset)
    val element = targetElement(file, offset) ?: throw IllegalArgumentException("No symbol to rename at offset $offset")
    val context = ProcessingContext()
    for (validator in VALIDATORS.extensionList) {
      if (validator.pattern.accepts(element, context) && !validator.isInputValid(newName, element, context)) {
        throw IllegalArgumentException("'$newName' is not a valid name for ${(element as? PsiNamedElement)?.name}")
      }
    }
    RenameProcessor(project, element, newName, false, false).run()
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!
    val written = files(root).mapNotNull { PsiManager.getInstance(project).findFile(it) }.count { save(project, it) }
    if (written == 0) throw IllegalStateException("Rename to '$newName' was not done")
  }

  /** The declaration a reference at the offset resolves to, else the declaration whose name stands at the offset. */
  private fun targetElement(file: PsiFile, offset: Int): PsiElement? {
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

  companion object {
    val VALIDATORS = ExtensionPointName.create<RenameInputValidator>("com.intellij.renameInputValidator")
  }
}
