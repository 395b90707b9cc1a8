// Stand-in for the platform's Copy run on a file (F5): `copy <file> <folder> <newName>` asks the registered copy
// handlers in turn whether one copies the file, runs the first into the folder of the project, confirms the dialog it
// opens with the new name typed in (the namespace it proposes for the folder kept), and writes the files changed.
// Nothing a handler takes, or nothing copied: exit code 1.
package com.intellij.idea

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.refactoring.copy.CopyHandlerDelegateBase
import com.intellij.ui.EditorTextField
import com.intellij.ui.UiInterceptors
import java.io.File
import javax.swing.text.JTextComponent

class CopyStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val target = args.getOrNull(0)
    val newName = args.getOrNull(1)
    if (target == null || newName == null) throw IllegalArgumentException("Usage: copy <file> <folder> <newName>")
    val folder = File(project.basePath!!).resolve(target).absoluteFile.normalize()
    val directory = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.path)?.takeIf { it.isDirectory }
      ?.let { PsiManager.getInstance(project).findDirectory(it) } ?: throw IllegalArgumentException("Not a folder of the project: $folder")
    val elements = arrayOf<PsiElement>(file)
    val handler = HANDLERS.extensionList.firstOrNull { it.canCopy(elements, false) }
      ?: throw IllegalArgumentException("No copy handler copies ${file.name}")
    UiInterceptors.register(object : UiInterceptors.UiInterceptor<DialogWrapper>(DialogWrapper::class.java) {
      override fun doIntercept(component: DialogWrapper) {
        when (val field = component.preferredFocusedComponent) {
          is EditorTextField -> field.text = newName
          is JTextComponent -> field.text = newName
          else -> throw IllegalArgumentException("The copy dialog has no field to type $newName into")
        }
        component.clickDefaultButton()
      }
    })
    try {
      handler.doCopy(elements, directory)
    }
    finally {
      UiInterceptors.clear()
    }
    if (saveProjectFiles(project) == 0) throw IllegalStateException("${file.name} was not copied as $newName")
  }

  companion object {
    val HANDLERS = ExtensionPointName.create<CopyHandlerDelegateBase>("com.intellij.refactoring.copyHandler")
  }
}
