// Stand-in for the platform's Safe Delete run from an editor: `safeDelete <file> <offset>` takes the declaration named at
// the offset and deletes it, with what the language's safe-delete delegate deletes with it, only when nothing else uses
// it, then writes the files changed. A declaration still used is kept: exit code 1, nothing written.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.safeDelete.SafeDeleteHandler

class SafeDeleteStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull() ?: throw IllegalArgumentException("Usage: safeDelete <file> <offset>")
    editor(project, file, offset)
    val element = PsiTreeUtil.getParentOfType(file.findElementAt(offset), PsiNameIdentifierOwner::class.java, false)
      ?.takeIf { it.nameIdentifier?.textRange?.containsOffset(offset) == true }
      ?: throw IllegalArgumentException("No declaration is named at offset $offset")
    SafeDeleteHandler.invoke(project, arrayOf(element), true)
    // The platform offers to delete anyway when the declaration is used; here it only fails.
    if (saveProjectFiles(project) == 0) throw IllegalStateException("${element.name} is used: it was not deleted")
  }
}
