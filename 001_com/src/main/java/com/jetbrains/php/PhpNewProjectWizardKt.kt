/*
 * Creates composer.json in the project's parent folder from the chosen dependency lists, then
 * reformats it and opens it in an editor. generateComposerProject chains createComposerJsonFile
 * and reformatAndOpenFile, stopping after the first when no file was made. The JSON text joins one
 * section per non-empty list.
 */
@file:JvmName("PhpNewProjectWizardKt")

package com.jetbrains.php

import com.intellij.codeInsight.actions.ReformatCodeProcessor
import com.intellij.ide.util.EditorHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.php.composer.ComposerInitSupportAction
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Paths

fun generateComposerProject(project: Project,
                            requireDevDependencies: List<ComposerDependency>,
                            requireDependencies: List<ComposerDependency>) {
  // A null file means there was no project, no parent folder, the file already existed, or the file was not found; nothing
  // is opened then.
  val composerJsonFile = createComposerJsonFile(project, requireDevDependencies, requireDependencies) ?: return
  reformatAndOpenFile(project, composerJsonFile)
}

fun createComposerJsonFile(project: Project?,
                           requireDevDependencies: List<ComposerDependency>,
                           requireDependencies: List<ComposerDependency>): VirtualFile? {
  project ?: return null
  val parentFolder = ComposerInitSupportAction.getParentFolder(project) ?: return null
  // The file is created on disk first, so an existing composer.json is left untouched and yields
  // null; the new file is then looked up in the VFS with a refresh.
  val composerJsonFile = VfsUtil.findFile(try { Files.createFile(Paths.get(parentFolder.path, "composer.json")) } catch (e: FileAlreadyExistsException) { return null }, true) ?: return null
  VfsUtil.markDirtyAndRefresh(false, false, false, composerJsonFile)
  FileDocumentManager.getInstance().saveAllDocuments()
  // Example: require-dev holding name a, version 1.0 and an empty require list give only
  // "require-dev" : {"a" : "1.0"}, so the saved text is an opening brace, a newline, that section
  // and a closing brace.
  val composerJsonText = sequenceOf(
    createRequireSection(requireDevDependencies, "require-dev"),
    createRequireSection(requireDependencies, "require")
  ).filter { it.isNotEmpty() }.joinToString(",")
  VfsUtil.saveText(composerJsonFile, "{\n$composerJsonText}")
  return composerJsonFile
}

fun reformatAndOpenFile(project: Project, composerJsonFile: VirtualFile) {
  // Runs later on the application's UI thread, after the file has been written.
  ApplicationManager.getApplication().invokeLater {
    val psiManager = PsiManager.getInstance(project)
    val psiFile = psiManager.findFile(composerJsonFile)
    ReformatCodeProcessor(project, psiFile, null, false).run()
    if (psiFile != null) {
      // Opens the editor at the file's last PSI element.
      EditorHelper.openInEditor(psiFile.lastChild, true, true)
    }
  }
}

private fun createRequireSection(dependencies: List<ComposerDependency>, sectionName: String): String {
  val section = dependencies.joinToString(", ") { "\"${it.name}\" : \"${it.version}\"" }
  // An empty list yields an empty string, which the caller filters out.
  return if (section.isEmpty()) section else """"$sectionName" : {$section}"""
}
