/*
 * Base for project services that keep one T per Composer config file, keyed by the config's path.
 * Subclasses only say how an instance is built. Each path gets a config listener that moves or
 * drops its instance when the config path changes, and dispose unregisters every recorded
 * listener.
 */
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.ComposerConfigListener
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.ConcurrentHashMap

abstract class ComposerConfigServiceFactory<T>(protected val project: Project) : Disposable {

  private val instances = ConcurrentHashMap<String, T>()
  private val removeListeners = ConcurrentHashMap<String, ComposerConfigListener>()

  fun getOrCreateInstance(context: VirtualFile?): T? {
    val config = ComposerConfigManager.getInstance(project).getConfig(context) ?: return null
    // A candidate is built on every call. putIfAbsent keeps the first one stored, so concurrent
    // callers for one path share an object and the spare is discarded.
    val newInstance = createNewInstance(config)
    val instance = instances.putIfAbsent(config.path, newInstance) ?: newInstance
    // Keeps the instance under the new path when the config moves, drops it otherwise
    val removeConfigListener = object : ComposerConfigListener {
      override fun configPathChanged(oldPath: String?, newPath: String?, isWellConfigured: Boolean) {
        if (oldPath == null) return
        // Moving /a/composer.json to /b/composer.json while well configured re-keys the instance
        // under /b. Otherwise the entry is dropped, and the next call builds a new one.
        if (newPath != null && isWellConfigured) {
          instances[oldPath]?.let { instances[newPath] = it }
        }
        instances.remove(oldPath)
      }
    }
    // Only the first listener per path is registered and recorded, so dispose removes it.
    if (removeListeners.putIfAbsent(config.path, removeConfigListener) == null) {
      ComposerDataService.getInstance(project).addConfigListener(removeConfigListener)
    }
    return instance
  }

  abstract fun createNewInstance(config: VirtualFile): T

  /**
   * A live view of the map's values.
   */
  val allInstances: Collection<T>
    get() = instances.values

  override fun dispose() {
    removeListeners.values.forEach { ComposerDataService.getInstance(project).removeConfigListener(it) }
  }
}
