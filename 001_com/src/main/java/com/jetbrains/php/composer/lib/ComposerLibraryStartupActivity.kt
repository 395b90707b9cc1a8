/*
 * Runs once when a project opens and moves Composer vendor handling from an old module-level
 * library onto ComposerLibraryService. Inside a smart read action it collects the roots of every
 * module library with the vendors name. It then deletes those libraries in one write action and
 * hands the collected roots to the project-level service's reloadLibraries. After the reload it
 * notifies each Composer config's listeners and refreshes the project view. Finally it subscribes
 * to stubs-path and file-system events; these subscriptions live as long as the library service
 * does.
 */
package com.jetbrains.php.composer.lib

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.LibraryUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.platform.backend.observation.trackActivity
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerUtils
import com.jetbrains.php.composer.actions.ComposerAbstractAction
import com.jetbrains.php.composer.actions.update.ComposerAvailablePackageVersionsService
import com.jetbrains.php.composer.actions.update.ComposerConfigFileChangesTracker
import com.jetbrains.php.composer.actions.update.ComposerConfigFileListener
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.composer.configData.ComposerJsonConfigService
import com.jetbrains.php.composer.configData.PackageComposerConfigClient
import com.jetbrains.php.composer.json.ComposerInstallNotifier
import com.jetbrains.php.config.PhpActivityKey
import com.jetbrains.php.config.PhpRuntimeConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looked up by this exact localized name, so only libraries whose name matches the current bundle
 * text are found and removed.
 */
private val COMPOSER_VENDORS_LIBRARY_NAME: String = PhpBundle.message("framework.composer.vendors.library.name")

class ComposerLibraryStartupActivity : ProjectActivity {

    override suspend fun execute(project: Project) {
        // All startup work is registered under PhpActivityKey. The default project is skipped
        // because it has no real modules or Composer files.
        project.trackActivity(PhpActivityKey) {
            if (project.isDefault) {
                return@trackActivity
            }

            // initialize services
            ComposerJsonConfigService.getInstance(project)
            ComposerConfigFileChangesTracker.getInstance(project)

            // Roots are gathered before the libraries are deleted because the deleted library can
            // no longer be queried afterwards. A disposed project yields two empty sets, so
            // nothing is deleted and the reload gets no old roots.
            val (composerVendorRoots, modulesToDeleteLibrariesIn) = smartReadAction(project) {
                if (project.isDisposed) return@smartReadAction Pair<Set<VirtualFile>, Set<Module>>(emptySet(), emptySet())

                val composerVendorRoots = mutableSetOf<VirtualFile>()
                val modulesToDeleteLibrariesIn = mutableSetOf<Module>()
                for (module in ModuleManager.getInstance(project).modules) {
                    val lib = LibraryUtil.findLibrary(module, COMPOSER_VENDORS_LIBRARY_NAME)
                    if (lib != null) {
                        // Both source and class roots are kept, so a vendor folder attached under
                        // either root type still reaches reloadLibraries.
                        composerVendorRoots.addAll(lib.getFiles(OrderRootType.SOURCES))
                        composerVendorRoots.addAll(lib.getFiles(OrderRootType.CLASSES))
                        modulesToDeleteLibrariesIn.add(module)
                    }
                }
                Pair(composerVendorRoots, modulesToDeleteLibrariesIn)
            }

            if (modulesToDeleteLibrariesIn.isNotEmpty()) {
                // One write action covers all modules, so the removals happen together on the EDT.
                edtWriteAction {
                    for (module in modulesToDeleteLibrariesIn) {
                        deleteLibrary(COMPOSER_VENDORS_LIBRARY_NAME, module)
                    }
                }
            }

            // A null context selects the project-level service instead of one tied to a particular
            // composer.json.
            val libService = ComposerLibraryServiceFactory.getInstance(project, null as VirtualFile?)
            val dataService = ComposerDataService.getInstance(project)

            smartReadAction(project) {
                // The roots from the deleted library are passed in, and the same data-service flag
                // fills both boolean arguments.
                libService.reloadLibraries(true, composerVendorRoots, dataService.isUpdateLibrary, dataService.isUpdateLibrary)
            }

            // Listeners are initialized only after the libraries are reloaded, and this happens
            // once for each config returned by the manager.
            val configListeners = ComposerConfigManager.getInstance(project)
                .getAllConfigs()
                .flatMap { getConfigListeners(project, it) }
            for (listener in configListeners) {
                listener.composerConfigInitialized()
            }

            withContext(Dispatchers.EDT) {
                ProjectView.getInstance(project).refresh()
            }

            // libService is the Disposable for both message-bus connections, so disposing the
            // service unsubscribes them.
            listenToStubsChanges(project, libService)
            listenToVendorChanges(project, libService)
        }
    }
}

/**
 * Returns an empty list when the project is not open. Services whose getInstance returns null are
 * left out of the list.
 */
fun getConfigListeners(project: Project, context: VirtualFile?): Collection<ComposerConfigFileListener> {
    return buildList {
        if (project.isOpen) {
            addIfNotNull(ComposerInstalledPackagesService.getInstance(project, context))
            addIfNotNull(ComposerAvailablePackageVersionsService.getInstance(project, context))

            // only the project's main composer.json gets the install notifier
            if (ComposerConfigManager.getInstance(project).getMainConfig() == context) {
                addIfNotNull(ComposerInstallNotifier.getInstance(project))
            }
        }
    }
}

/**
 * Changes the module's roots, so it must run inside a write action, as execute does. When no
 * library with this name exists, the model is disposed without being committed. Only the first
 * library with a matching name is removed.
 */
fun deleteLibrary(libraryName: String, module: Module) {
    val model = ModuleRootManager.getInstance(module).getModifiableModel()
    val moduleLibraryTableModel = model.moduleLibraryTable.modifiableModel
    val lib = moduleLibraryTableModel.libraries.firstOrNull { libraryName == it.name }
    if (lib == null) {
        model.dispose()
        return
    }
    moduleLibraryTableModel.removeLibrary(lib)
    // The library table's model is committed before the root model that owns it, so the removal
    // becomes part of the root model's commit.
    moduleLibraryTableModel.commit()
    model.commit()
}

private fun listenToStubsChanges(project: Project, composerLibraryService: ComposerLibraryService) {
    val connection = project.messageBus.connect(composerLibraryService)
    connection.subscribe(PhpRuntimeConfiguration.DefaultStubsPathListener.TOPIC, object : PhpRuntimeConfiguration.DefaultStubsPathListener {
        override fun pathChanged(oldPath: String?, newPath: String?) {
            // Stub path changes are ignored unless the service is currently maintaining the
            // library.
            if (!composerLibraryService.isUpdatingLibrary) {
                return
            }
            val stubsFileFromComposer = composerLibraryService.getStubsFileFromComposer() ?: return
            val fs = LocalFileSystem.getInstance()
            // An empty or null path gives a null file. Because the Composer stubs file is non-null
            // at this point, a null file never counts as the Composer stubs.
            val oldFile = if (StringUtil.isEmpty(oldPath)) null else fs.findFileByPath(oldPath!!)
            val newFile = if (StringUtil.isEmpty(newPath)) null else fs.findFileByPath(newPath!!)
            val oldStub = stubsFileFromComposer == oldFile
            val newStub = stubsFileFromComposer == newFile

            // if both or none paths are composer stubs
            if (oldStub == newStub) {
                return
            }
            // For example, suppose the old path is the Composer stubs file and the new path is
            // another folder. Then oldStub is true and newStub is false, so the libraries are
            // reset with no old roots.
            composerLibraryService.resetLibrariesAndExcludedPaths(emptyList<VirtualFile>(), setOf<VirtualFile>(), true, true)
        }
    })
}

/**
 * Watches for created directories that fill a config's vendor directory, or a package directory
 * directly inside it, and then resyncs that config.
 */
private fun listenToVendorChanges(project: Project, disposable: Disposable) {
    project.messageBus.connect(disposable)
        .subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                for (event in events) {
                    if (event is VFileCreateEvent) {
                        val file = event.file
                        // Only created directories are checked. A directory with no config or no
                        // vendor directory is skipped, and the loop moves on to the next event.
                        if (file != null && file.isDirectory) {
                            val libraryManager = ComposerLibraryServiceFactory.getInstance(project, file)
                            val vendorDir = libraryManager.vendorDir
                            if (libraryManager.config == null || vendorDir == null) {
                                continue
                            }

                            if (vendorDir == file && file.children.isNotEmpty()) {
                                afterVendorChanged(libraryManager.config!!)
                                // The method returns after the first match, so at most one config
                                // is refreshed per batch of events, even if later events concern
                                // other configs.
                                return
                            }

                            val containingDir = file.parent
                            // This catches a package directory created directly inside vendor.
                            // Empty directories are ignored, so the resync waits until the
                            // directory has content.
                            if (vendorDir == containingDir && file.children.isNotEmpty()) {
                                afterVendorChanged(libraryManager.config!!)
                                return
                            }
                        }
                    }
                }
            }

            // First refreshes the vendor directory, then the config and lock files, and only after
            // that refresh updates the package settings.
            private fun afterVendorChanged(composerConfig: VirtualFile) {
                ComposerUtils.refreshVendorDir(composerConfig)
                ComposerAbstractAction.refreshConfigAndLockFiles(composerConfig) {
                    PackageComposerConfigClient.updatePackagesSettings(project, composerConfig)
                }
            }
        })
}
