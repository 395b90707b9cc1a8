/*
 * Finds a Symfony Asset Mapper import map (importmap.php), parses its PHP array into options for
 * each module, and locates directories relative to it. importMap is the anchor: getRoot is its
 * parent directory, findFile, assetsDir and assetsVendorDir resolve against that root, and
 * getModules reads the file itself. The import map and the vendor directory are cached and looked
 * up again once the cached file is invalid, while the module map is rebuilt on every getModules
 * call.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.lang.javascript.library.JSLibraryUtil
import com.intellij.lang.javascript.library.download.JSDownloadManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.FileBasedIndexEx
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import java.nio.file.Paths

@Service(Service.Level.PROJECT)
class SymfonyAssetMapperManager(val project: Project) {

    companion object {
        fun getInstance(project: Project): SymfonyAssetMapperManager = project.service()

        /**
         * Looks in the JavaScript download manager's default directory for the name it derives
         * from url; a name with no extension, or one of unknown file type, gets .js appended, so
         * lib becomes lib.js. Null for a null url or a missing file, and the file system is not
         * refreshed.
         */
        fun tryToResolveByExternalUrl(url: String?): VirtualFile? {
            url ?: return null
            val dirPath = JSDownloadManager.getDefaultTargetDirPath()
            val fileName = JSLibraryUtil.makeUniqueFileName(url, false)
            val currentExtension = FileUtilRt.getExtension(fileName)
            val newFileName = if (currentExtension.isEmpty() || FileTypeManager.getInstance()
                                                                       .getFileTypeByExtension(currentExtension) is UnknownFileType) {
                "$fileName.js"
            } else fileName

            val path = Paths.get("$dirPath/$newFileName")

            return VfsUtil.findFile(path, false)
        }
    }

    private var importMapFile: VirtualFile? = null
    private var moduleMap: Map<String, Map<String, Any>> = emptyMap()
    private var assetsVendorDirCache: VirtualFile? = null

    val assetsVendorDir: VirtualFile?
        get() {
            // Looked up again when nothing is cached or the cached directory is invalid; a null
            // result is not kept, so a missing directory is searched for on every access.
            assetsVendorDirCache?.let {
                if (!it.isValid) assetsVendorDirCache = findFile(ASSETS_VENDOR)
            } ?: run {
                assetsVendorDirCache = findFile(ASSETS_VENDOR)
            }
            return assetsVendorDirCache
        }

    val assetsDir: VirtualFile?
        get() = findFile(ASSETS)

    val importMap: VirtualFile?
        get() {
            if (importMapFile?.isValid == true) return importMapFile

            // Until an import map is cached, nothing is found while indexes are being built,
            // because the fallback below needs the filename index.
            if (DumbService.isDumb(project)) return null

            ProjectUtil.guessProjectDir(project)?.let {
                if (it.isValid) {
                    val file = it.findFileByRelativePath(IMPORT_MAP_PATH)
                    // A hit at the project root is returned but not stored, so it is looked up
                    // again on the next access.
                    if (file != null) return file

                    // fall back to the first import map in the project outside of test paths
                    val projectScope = GlobalSearchScope.projectScope(project)
                    // Any file whose full path contains test anywhere is skipped, and the query
                    // runs with the index up-to-date check disabled.
                    importMapFile = FileBasedIndexEx.disableUpToDateCheckIn<VirtualFile?, RuntimeException> {
                        FilenameIndex
                            .getVirtualFilesByName(IMPORT_MAP_PATH, projectScope).firstOrNull { !it.path.contains("test") }
                    }
                    return importMapFile
                }
            }

            return null
        }

    /**
     * Reads the first array literal in the import map and keeps each entry that has a string key
     * and an array value with at least one string-keyed option; string option values become their
     * contents, and other values stay PSI elements. So 'app' => ['path' => 'app.js', 'entrypoint'
     * => true] maps app to path app.js and to entrypoint as the PSI element for true. Returns an
     * empty map when there is no valid import map, PSI file or array.
     */
    fun getModules(): Map<String, Map<String, Any>> {
        importMap?.let {
            if (!it.isValid) return emptyMap()
            val map = HashMap<String, Map<String, Any>>()
            val psiFile: PsiFile = VirtualFileUtil.findPsiFile(it, project) ?: return emptyMap()
            val arrayExp = PsiTreeUtil.findChildOfType(psiFile, ArrayCreationExpression::class.java) ?: return emptyMap()
            for (hashArray in arrayExp.hashElements) {
                (hashArray.key as? StringLiteralExpression)?.let { packageName ->
                    val internalMap = HashMap<String, Any>()
                    hashArray.value.let { packageOptions ->
                        if (packageOptions is ArrayCreationExpression) {
                            packageOptions.hashElements.forEach { pair ->
                                (pair.key as? StringLiteralExpression)?.let {
                                    it.contents?.let { key ->
                                        internalMap[key] = ((pair.value as? StringLiteralExpression)?.contents ?: pair.value) as Any
                                    }
                                }
                            }
                            packageName.contents?.let { pn ->
                                if (internalMap.isNotEmpty()) {
                                    map[pn] = internalMap
                                }
                            }
                        }
                    }
                }
            }

            moduleMap = map
            return moduleMap
        }
        return emptyMap()
    }

    fun getRoot() = getInstance(project).importMap?.parent

    fun findFile(path: String): VirtualFile? {
        return getRoot()?.findFileByRelativePath(path)
    }

}
