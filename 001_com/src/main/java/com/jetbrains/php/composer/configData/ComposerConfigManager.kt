/*
 * Tracks a project's Composer configuration files. Sub-project configs are held in a concurrent
 * in-memory set of files and mirrored as path strings in workspace-persisted state. The main
 * config path lives in ComposerDataService. Adding or removing a sub-project config updates both
 * copies and reports the path change to ComposerDataService. Lookups map a file or path to the
 * config whose directory most deeply contains it, falling back to the main config.
 */
package com.jetbrains.php.composer.configData

import com.google.common.collect.Sets
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.xmlb.annotations.XCollection
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerUtils
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@State(name = "ComposerConfigs", storages = [Storage("\$WORKSPACE_FILE\$")])
class ComposerConfigManager(private val project: Project) : SimplePersistentStateComponent<ComposerConfigManager.ComposerConfigState>(ComposerConfigManager.ComposerConfigState()) {
  /**
   * Rebuilt from the persisted paths in loadState; addConfig and removeConfig change this set and
   * state.configs together, and only when the set itself changed.
   */
  private val configs = Sets.newConcurrentHashSet<VirtualFile>()

  fun addConfig(context: VirtualFile) {
    if (configs.add(context)) {
      state.configs.add(context.path)
      ComposerDataService.getInstance(project).configPathChanged(null, context.path)
    }
  }

  fun removeConfig(path: String) {
    if (configs.removeIf { path == it.path }) {
      state.configs.remove(path)
      ComposerDataService.getInstance(project).configPathChanged(path, null)
    }
  }

  /**
   * Applies only the difference, so configs present in both sets send no change notifications; for
   * example, current {a, b} and new {b, c} adds c and removes a.
   */
  fun setSubProjectConfigs(newConfigs: Collection<VirtualFile>) {
    val toAdd = newConfigs - configs
    val toRemove = configs - newConfigs.toSet()
    toAdd.forEach { addConfig(it) }
    toRemove.forEach { removeConfig(it.path) }
  }


  fun getConfigPath(context: PsiElement?): String? {
    return getConfigPath(context?.containingFile?.virtualFile)
  }

  fun getConfig(context: VirtualFile?): VirtualFile? {
    val configPath = getConfigPath(context)
    return configPath?.let { ComposerUtils.refreshAndFindFileByPath(it) }
  }

  fun getConfig(context: PsiElement?): VirtualFile? {
    return getConfig(context?.containingFile?.virtualFile)
  }

  fun getConfigPath(context: VirtualFile?): String? {
    return getConfigPath(context?.path)
  }

  fun getConfigPath(path: String?): String? {
    if (path == null) {
      // With no path, the main config is preferred; otherwise the first element of the unordered
      // set is returned.
      return getMainConfigPath() ?: configs.map { it.path }.firstOrNull()
    }

    // the deepest config whose directory contains the given path wins
    val closestConfigPath = getAllConfigs()
      .filter {
        ProgressManager.checkCanceled()
        // The trailing slash stops a config in /app from matching a file under /application; the
        // longest config path then picks the deepest directory, so /p/a/composer.json beats
        // /p/composer.json for /p/a/b/x.php.
        path.startsWith("${it.parent.path}/") || path == it.parent.path
      }.maxByOrNull {
        ProgressManager.checkCanceled()
        it.path.length
      }
    return closestConfigPath?.path ?: getMainConfigPath()
  }


  fun isConfigured(): Boolean {
    // True when notifications are turned off; otherwise true only if at least one sub-project
    // config is registered.
    return !state.notifyAboutSettingsSync || configs.isNotEmpty()
  }

  fun setNotifyAboutSettingsSync(value: Boolean) {
    state.notifyAboutSettingsSync = value
  }

  @ApiStatus.Internal
  fun getAllConfigs(): List<VirtualFile> {
    // The main config is looked up on each call, and a null result from that lookup is dropped.
    return (configs + getMainConfig()).filterNotNull()
  }

  @ApiStatus.Internal
  fun getMainConfigPath(): String? {
    return ComposerDataService.getInstance(project).configPath
  }

  @ApiStatus.Internal
  fun getMainConfig(): VirtualFile? {
    return getMainConfigPath()?.let { ComposerUtils.refreshAndFindFileByPath(it) }
  }

  @ApiStatus.Internal
  fun getSubProjectConfigs(): Collection<VirtualFile> {
    return configs
  }

  override fun loadState(state: ComposerConfigState) {
    super.loadState(state)
    // Paths that no longer resolve to a file are left out of the set but stay in state.configs.
    state.configs.mapNotNull { ComposerUtils.refreshAndFindFileByPath(it) }.forEach { configs.add(it) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ComposerConfigManager {
      return project.service<ComposerConfigManager>()
    }
  }

  class ComposerConfigState : BaseState() {
    @get:XCollection
    val configs by list<String>()
    var notifyAboutSettingsSync by property(true)
  }
}
