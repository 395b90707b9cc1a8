/*
 * Hands out one ComposerLibraryService per Composer config file in a project, resolving a PSI
 * element or virtual file to its config first. A null or main config maps to the project-level
 * MainComposerLibraryService. Other configs get a cached instance keyed by path, which on first
 * creation reloads its main files, subscribes a listener that reloads libraries on config status
 * changes, and is registered for disposal with this factory. remove drops the cache entry and
 * listener and reloads that service's libraries, and dispose unsubscribes every remaining
 * listener.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.composer.ComposerConfigListener
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
public class ComposerLibraryServiceFactory(private val project: Project) : Disposable {
    /**
     * Keyed by config file path; the main config is never stored here.
     */
    private val instances = ConcurrentHashMap<String, ComposerLibraryService>()

    private val composerConfigListeners = ConcurrentHashMap<ComposerLibraryService, ComposerConfigListener>()

    private fun getOrCreate(configFile: VirtualFile?): ComposerLibraryService {
        if (configFile == null || configFile == ComposerConfigManager.getInstance(project).getMainConfig()) {
            return project.getService(MainComposerLibraryService::class.java)
        }

        val newInstance = ComposerLibraryService(project, configFile)

        // Concurrent callers may each build an instance, but putIfAbsent keeps only the first. The
        // others return the stored one and skip setup, so reloading and listener registration
        // happen once per path.
        val oldInstance = instances.putIfAbsent(configFile.path, newInstance)
        if (oldInstance == null) {
            newInstance.reloadMainFiles()

            val composerConfigListener = object : ComposerConfigListener {
                override fun configPathOrLibraryStatusChanged(oldStatus: Boolean, newStatus: Boolean) {
                    newInstance.reloadLibraries(false, emptySet(), oldStatus, newStatus)
                }
            }

            ComposerDataService.getInstance(project).addConfigListener(composerConfigListener)
            composerConfigListeners[newInstance] = composerConfigListener

            Disposer.register(this, newInstance)
        }

        return oldInstance ?: newInstance
    }

    @ApiStatus.Internal
    public fun remove(configPath: String) {
        val instance = instances[configPath]

        // An unknown path yields a null instance, so the check fails and nothing happens.
        if (instance?.config != null) {
            composerConfigListeners.remove(instance)?.let {
                ComposerDataService.getInstance(project).removeConfigListener(it)
            }

            instances.remove(configPath)

            // Passes the service's current updating flag as the old status and false as the new
            // one.
            instance.reloadLibraries(true, emptySet(), instance.isUpdatingLibrary, false)
        }
    }

    companion object {
        @JvmStatic
        public fun getInstance(project: Project, context: PsiElement?): ComposerLibraryService {
            val configFile = ComposerConfigManager.getInstance(project).getConfig(context)

            return project.service<ComposerLibraryServiceFactory>().getOrCreate(configFile)
        }

        @JvmStatic
        public fun getInstance(project: Project, context: VirtualFile?): ComposerLibraryService {
            val configFile = ComposerConfigManager.getInstance(project).getConfig(context)

            return project.service<ComposerLibraryServiceFactory>().getOrCreate(configFile)
        }

        @JvmStatic
        public fun remove(project: Project, configPath: String) {
            project.service<ComposerLibraryServiceFactory>().remove(configPath)
        }
    }

    override fun dispose() {
        // Listeners are unsubscribed here; the services themselves were registered under this
        // factory through Disposer.
        composerConfigListeners.values.forEach {
            ComposerDataService.getInstance(
                    project
            ).removeConfigListener(
                    it
            )
        }
        composerConfigListeners.clear()
    }
}
