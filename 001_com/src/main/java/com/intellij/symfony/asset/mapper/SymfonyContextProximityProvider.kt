/*
 * Gives import map modules the highest proximity for the Symfony bundles package-manager source
 * kind. It returns nothing for directories that contain an importmap.php and for any other source
 * kind. Each module name is kept only if it appears among the requested source names.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootModificationTracker
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.context.PolyContext
import com.intellij.polySymbols.context.PolyContextSourceProximityProvider
import com.intellij.polySymbols.context.PolyContextSourceProximityProvider.Result
import com.intellij.polySymbols.context.PolyContextSourceProximityProvider.SourceKind

class SymfonyContextProximityProvider : PolyContextSourceProximityProvider {
    override fun calculateProximity(
        project: Project,
        dir: VirtualFile,
        sourceNames: Set<String>,
        sourceKind: SourceKind
    ): Result {
        // Only the Symfony bundles package-manager kind is handled here.
        if (sourceKind is SourceKind.PackageManagerDependency && sourceKind.name == PolyContext.PKG_MANAGER_SYMFONY_BUNDLES) {
            // Directories that hold an importmap.php get no proximity.
            if (dir.children.any { it.name == "importmap.php" }) return Result.empty

            val modules = SymfonyAssetMapperManager.getInstance(project).getModules()
            // Double.MAX_VALUE ranks every matching module highest, and the two trackers
            // invalidate the result when project roots or dumb mode change.
            return Result.create(
                modules.asSequence().map { it.key }.filter { it in sourceNames }.associateWith { Double.MAX_VALUE },
                listOf<ModificationTracker>(
                    ProjectRootModificationTracker.getInstance(project),
                    DumbService.getInstance(project).modificationTracker
                )
            )
        }
        return Result.empty
    }
}
