/*
 * Builds the list of directory paths offered for a new PHP test. For each test source folder, in
 * the order getSortedTestFolders gives, the target namespace is mapped to a test directory through
 * the subclass's PhpTestCreateInfo and class namespace. The starting directory is then added when
 * it lies outside test sources and differs from the target directory. Subclasses supply these
 * three values, and the class namespace must be non-null whenever a test folder exists.
 */
package com.jetbrains.php.phpunit.codeGeneration

import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.SourceFolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.util.ObjectUtils
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider
import com.jetbrains.php.testFramework.PhpTestCreateInfo

abstract class PhpTestDirectoryByPsrProvider(private val myDirectory: PsiDirectory?) : PhpDirectoryByPsrProvider() {

    override fun suggestDirectories(project: Project, toNamespaceName: String, fromDir: VirtualFile, fromNamespace: String?): List<String> {
        // The directory resolved from fromDir wins. The constructor directory is only a fallback
        // when fromDir has no PSI directory, and both may be null.
        val fromDirectory = ObjectUtils.chooseNotNull(PsiManager.getInstance(project).findDirectory(fromDir), myDirectory)

        // Folders that yield no directory add null, which is dropped along with a null fromDir
        // entry. fromDir, when kept, comes after all folder suggestions.
        val suggestedDirectories = getSortedTestFolders(project, getTestCreateInfo())
                .map { suggestDirectory(project, it, fromDirectory, toNamespaceName) }
                .plus(if (isOutsideOfSuggestion(project, fromDir)) fromDir.path else null)
                .filterNotNull()
                .toList()

        val projectDir = ProjectUtil.guessProjectDir(project)?.path
        // With no suggestions at all, the guessed project directory becomes the only choice. If
        // that cannot be guessed either, the empty list is returned.
        return if (suggestedDirectories.isEmpty() && projectDir != null) listOf(projectDir) else suggestedDirectories
    }

    protected abstract fun getClassNamespace(): String?

    protected abstract fun getTestCreateInfo(): PhpTestCreateInfo

    protected abstract fun getTargetDirectory(project: Project): VirtualFile?

    private fun isOutsideOfSuggestion(project: Project, fromDir: VirtualFile): Boolean {
        val targetDirectory = getTargetDirectory(project)
        return !ProjectRootsUtil.isInTestSource(fromDir, project) && (targetDirectory == null || targetDirectory != fromDir)
    }

    private fun suggestDirectory(project: Project, sourceFolder: SourceFolder, fromDirectory: PsiDirectory?, toNamespaceName: String): String? {
        val namespaceWithoutPrefix: String = getTestCreateInfo().getNamespaceWithoutPrefix(project, toNamespaceName, getClassNamespace()!!, sourceFolder.file)
        val namespaceWithTestPrefix: String = PhpNewTestDialog.getNamespaceWithTestPrefix(project,
                                                                                          getFolderPrefix(sourceFolder), fromDirectory,
                                                                                          namespaceWithoutPrefix)
        return getTestCreateInfo().getTestDirectory(project, sourceFolder, namespaceWithTestPrefix, getClassNamespace()!!)
    }
}
