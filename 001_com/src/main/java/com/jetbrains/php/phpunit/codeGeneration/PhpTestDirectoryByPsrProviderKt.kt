/*
 * Gives test-creation code the project's test source folders in order of preference, using every
 * registered framework's create infos to decide which folders belong to another framework.
 */
@file:JvmName("PhpTestDirectoryByPsrProviderKt")

package com.jetbrains.php.phpunit.codeGeneration

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.SourceFolder
import com.jetbrains.php.testFramework.PhpTestCreateInfo
import com.jetbrains.php.testFramework.PhpTestFrameworkType

// test source folders, those configured for other test frameworks last
fun getSortedTestFolders(project: Project, testCreateInfo: PhpTestCreateInfo) : Sequence<SourceFolder> {
    // sortedBy on a Boolean puts false before true and is stable, so unclaimed folders keep their
    // original relative order.
    return PhpNewTestDialog.getSourceFolders(project)
            .asSequence()
            .filter { it.isTestSource }
            .sortedBy { folder -> isConfiguredForAnotherFrameworks(project, testCreateInfo, folder) }
}

private fun isConfiguredForAnotherFrameworks(project: Project, selectedInfo: PhpTestCreateInfo, folder: SourceFolder): Boolean {
    // Any create info other than the selected one, compared by equality, can claim the folder.
    // When only the selected info is registered, no folder moves.
    return PhpTestFrameworkType.getTestFrameworkTypes()
            .flatMap { frameworkType -> frameworkType.descriptor.testCreateInfos }
            .filter { it -> it != selectedInfo }
            .any { it -> it.isConfiguredFolder(project, folder.file) }

}
