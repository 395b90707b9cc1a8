/*
 * Resolves import map module names to files. resolveModule tries the entry's own path option, then
 * assets/vendor, then a file downloaded from the entry's url. isModuleResolved answers the same
 * question without returning a file, and it counts any entry with a url as resolved.
 */
@file:JvmName("SymfonyAssetMapperReferenceContributorKt")

package com.intellij.symfony.asset.mapper

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.symfony.liveTemplates.isSymfonyInstalled

const val SYMFONY_WITH_ASSERT_MAPPER_VERSION = "6.2.9"

fun isModuleResolved(project: Project, moduleName: String): Boolean {
    SymfonyAssetMapperManager.getInstance(project).getModules()[moduleName]?.let { moduleInfo ->
        if (moduleInfo["url"] != null) // Download from external url
            return true
        else {
            // Elvis binds tighter than !=, so this is true when either the path lookup or the
            // vendor lookup finds a file.
            return tryToResolveByPath(project, moduleName, moduleInfo) ?: tryToResolveInVendorDir(project, moduleName) != null
        }
    }
    return false
}

fun resolveModule(host: PsiElement, moduleName: String): VirtualFile? {
    val project = host.project

    SymfonyAssetMapperManager.getInstance(project).getModules()[moduleName]?.let { moduleInfo ->
        return tryToResolveByPath(project, moduleName, moduleInfo) ?: tryToResolveInVendorDir(project, moduleName)
            ?: SymfonyAssetMapperManager.tryToResolveByExternalUrl(moduleInfo["url"] as? String)
    }

    return null
}

/**
 * For module name foo/bar this tries assets/vendor/foo/bar, then that path with an extension; if
 * the match is a directory, bar plus an extension is looked for inside it.
 */
private fun tryToResolveInVendorDir(project: Project, moduleName: String): VirtualFile? {
    SymfonyAssetMapperManager.getInstance(project).assetsVendorDir?.let {
        val file = it.findFileByRelativePath(moduleName) ?: tryToResolveByExtension(it, moduleName) ?: return null
        if (file.isDirectory) {
            return tryToResolveByExtension(file, moduleName.substringAfterLast(separator))
        }
        return file
    }
    return null
}

private fun tryToResolveByExtension(dir: VirtualFile, moduleName: String): VirtualFile? {
    // The first existing file in this order wins, so bar.index.js beats bar.js and bar.css.
    for (ext in listOf(".index.js", ".js", ".css")) {
        val file = dir.findFileByRelativePath(moduleName + ext)
        if (file != null) return file
    }
    return null
}

private fun tryToResolveByPath(project: Project, moduleName: String, moduleInfo: Map<String, Any>): VirtualFile? {
    // Uses the path option, falling back to downloaded_to and then package_specifier; for module
    // @foo/bar with path x/bar.js the last lookup is vendor/foo/bar/assets/dist/bar.js.
    SymfonyAssetMapperManager.getInstance(project).getRoot()?.let { root ->
        val pathValue =
            moduleInfo["path"] as? String ?: moduleInfo["downloaded_to"] as? String ?: moduleInfo["package_specifier"] as? String
        ?: return null
        return root.findFileByRelativePath(pathValue) // check relative path to the asset file
            ?: root.findFileByRelativePath("${ASSETS}$pathValue") // check relative path to the asset file from /assets dir
            ?: root.findFileByRelativePath("$ASSETS_VENDOR$pathValue") // check relative path to the asset file from /assets/vendor dir
            ?: root.findFileByRelativePath("$VENDOR${moduleName.trimStart('@')}/${ASSETS_DIST}${pathValue.substringAfterLast(
                separator)}") // check nested dependencies
    }
    return null
}

fun isSymfonyAssetMapperUsed(host: PsiElement): Boolean {
    val project = host.project
    // Can be false while indexes are being built and no import map is cached yet, because
    // importMap then returns null.
    return SymfonyAssetMapperManager.getInstance(project).importMap != null &&
           isSymfonyInstalled(project, SYMFONY_WITH_ASSERT_MAPPER_VERSION)
}
