/*
 * Rename processor for PHP files whose dialog preselects only the base name, so typing replaces
 * the name but keeps the extension.
 */
package com.jetbrains.php.refactoring.rename

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.RenameDialog
import com.intellij.refactoring.rename.RenamePsiFileProcessor

class PhpFileRenameProcessor: RenamePsiFileProcessor() {
  override fun createRenameDialog(
    project: Project,
    element: PsiElement,
    nameSuggestionContext: PsiElement?,
    editor: Editor?
  ): RenameDialog {
    return object : RenamePsiFileProcessor.PsiFileRenameDialog(project, element, nameSuggestionContext, editor) {
      override fun createNewNameComponent() {
        super.createNewNameComponent()
        if (element is PsiFile) {
          val name = (element as PsiFile).name
          // The first dot is used, so for "view.blade.php" pos is 4 and only "view" is selected,
          // leaving ".blade.php" intact.
          val pos = name.indexOf('.')
          // Skips names with no dot (pos -1) and dot-leading names like ".env" (pos 0); for these
          // the dialog keeps its default selection.
          if (pos > 0) {
            preselectExtension(0, pos)
          }
        }
      }
    }
  }
}
