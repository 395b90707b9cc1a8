// Stand-in for the platform's editor commands run without an editor window (`format`, `intention`, `rename`): opens
// the project that holds the file named (the working folder when the file lies in it, else the file's folder) as the
// IDE starter does, hands the command the file's PSI, and writes the files the command changed back to disk.
package com.intellij.idea

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.File

abstract class FileCommandStarter : IdeStarter() {
  /** Runs the command on the file (args: the command's words after the file name). */
  protected abstract fun run(project: Project, file: PsiFile, args: List<String>)

  override suspend fun start(args: List<String>) {
    val path = File(args.getOrNull(1) ?: throw IllegalArgumentException("Usage: ${args[0]} <file> …")).absoluteFile.normalize()
    if (!path.isFile) throw IllegalArgumentException("No such file: $path")
    val workingFolder = File(".").absoluteFile.normalize()
    val folder = if (path.startsWith(workingFolder)) workingFolder else path.parentFile
    super.start(listOf(folder.path))
    val project = ProjectManager.getInstance().openProjects.last()
    val virtualFile = LocalFileSystem.getInstance().findFileByPath(path.path) ?: throw IllegalArgumentException("No such file: $path")
    val file = PsiManager.getInstance(project).findFile(virtualFile) ?: throw IllegalArgumentException("Not a source file: $path")
    run(project, file, args.drop(2))
  }

  /** An editor over the file's document with the caret at the offset. */
  protected fun editor(project: Project, file: PsiFile, offset: Int): Editor {
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: throw IllegalArgumentException("Not a text file: ${file.virtualFile.path}")
    if (offset < 0 || offset > document.textLength) throw IllegalArgumentException("Offset $offset is outside the file (0..${document.textLength})")
    return EditorFactory.getInstance().createEditor(document, project, EditorKind.MAIN_EDITOR).also { it.caretModel.moveToOffset(offset) }
  }
}

/** Writes the file's text (its document, or its PSI when the document was not changed) to disk when it changed; a binary file has none. */
internal fun save(project: Project, file: PsiFile): Boolean {
  val documents = PsiDocumentManager.getInstance(project)
  val document = documents.getDocument(file) ?: return false
  documents.commitDocument(document)
  val target = File(file.virtualFile.path)
  if (target.readText() == document.text) return false
  // This writes straight to the disk file and not through the virtual file system, as the
  // platform's document saving does, so this call does not refresh the virtual file.
  target.writeText(document.text)
  println("wrote ${file.virtualFile.path}")
  return true
}

/** Writes every file of the project whose text changed; how many were written. */
internal fun saveProjectFiles(project: Project): Int {
  val root = LocalFileSystem.getInstance().findFileByPath(project.basePath!!) ?: return 0
  return filesBelow(root).mapNotNull { PsiManager.getInstance(project).findFile(it) }.count { save(project, it) }
}

/** The files below the folder, each folder's children in the order of their names. */
internal fun filesBelow(folder: VirtualFile): Sequence<VirtualFile> = sequence {
  for (child in folder.children.sortedBy { it.name }) if (child.isDirectory) yieldAll(filesBelow(child)) else yield(child)
}
