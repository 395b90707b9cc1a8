// Stand-in for the clones framework's duplicates inspection, as a host command: `duplicates <file> [--fix]` has each
// duplicate scope registered under com.jetbrains.clones.languageScope find the clones among the project's files of its
// language, and prints each clone whose main fragment lies in the file (its lines, and where it is duplicated) with
// the names of the quick fixes the scope makes for it. With --fix it opens the file in an editor, applies the first
// quick fix of the first clone that has one (a dialog it opens answered with its defaults) and writes the changed files.
package com.intellij.idea

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.UiInterceptors
import com.jetbrains.clones.languagescope.common.CommonDuplicateScope
import com.jetbrains.clones.structures.TextFragment

class DuplicatesStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!
    val psiFiles = filesBelow(root).mapNotNull { PsiManager.getInstance(project).findFile(it) }.toList()
    fun where(fragment: TextFragment): String {
      val document = PsiDocumentManager.getInstance(project).getDocument(PsiManager.getInstance(project).findFile(fragment.file)!!)
      return fragment.file.path.removePrefix(root.path + "/") + ":" + (document.getLineNumber(fragment.range.startOffset) + 1) + "-" +
             (document.getLineNumber(fragment.range.endOffset) + 1)
    }
    for (scope in CommonDuplicateScope.EP_NAME.extensionList) {
      for (clone in scope.findClones(psiFiles).filter { it.main.file == file.virtualFile }) {
        val fixes = scope.createQuickFixes(project, clone)
        println("${where(clone.main)} duplicated at ${clone.duplicates.joinToString(", ") { where(it) }} (weight ${clone.weight})" +
                if (fixes.isEmpty()) "" else " (fixes: ${fixes.joinToString(", ") { it.name }})")
        if ("--fix" in args && fixes.isNotEmpty()) {
          val offset = clone.main.range.startOffset
          FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file.virtualFile, offset), true)
          val descriptor = InspectionManager.getInstance(project).createProblemDescriptor(
            file.findElementAt(offset)!!, "Duplicated code", false, fixes.toTypedArray(), ProblemHighlightType.WEAK_WARNING)
          val fix = fixes.first()
          // a dialog the fix opens is answered with its defaults, as a person pressing OK
          UiInterceptors.register(object : UiInterceptors.UiInterceptor<DialogWrapper>(DialogWrapper::class.java) {
            override fun doIntercept(component: DialogWrapper) = component.clickDefaultButton()
          })
          try {
            if (fix.startInWriteAction()) WriteCommandAction.runWriteCommandAction(project) { fix.applyFix(project, descriptor) }
            else fix.applyFix(project, descriptor)
          }
          finally {
            UiInterceptors.clear()
          }
          println("applied ${fix.name}")
          saveProjectFiles(project)
          return
        }
      }
    }
  }
}
