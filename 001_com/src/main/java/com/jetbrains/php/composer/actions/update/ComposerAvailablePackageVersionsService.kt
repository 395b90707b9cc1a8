/*
 * Caches, for one Composer config file, the newer version available for each package, with keys
 * stored in lower case so lookups ignore case. Callers get the instance through the companion
 * methods, which go to the project-level Factory; it keeps one instance per config path. The
 * config-file callbacks do not compute versions themselves: they ask
 * ComposerUpdateAvailabilityService to schedule or run a refresh for this config. Every read and
 * write is skipped while the isLoadUpdateAvailability setting is off.
 */
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.composer.ComposerDataService
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

class ComposerAvailablePackageVersionsService(
  private val project: Project,
  private val config: VirtualFile
) : ComposerConfigFileListener {

  companion object {

    @JvmStatic
    fun getInstance(project: Project, config: VirtualFile?): ComposerAvailablePackageVersionsService? {
      // Returns null when the context resolves to no Composer config; otherwise it returns the
      // instance shared by every caller whose context maps to the same config path.
      return project.getService(Factory::class.java).getOrCreateInstance(config)
    }

    @JvmStatic
    fun getInstance(project: Project, config: PsiElement?): ComposerAvailablePackageVersionsService? {
      // A null element, or one without a containing file, passes null on to the VirtualFile
      // overload.
      val containingFile = config?.containingFile
      return getInstance(project, containingFile?.virtualFile)
    }

    @JvmStatic
    fun getAllInstances(project: Project): Collection<ComposerAvailablePackageVersionsService> {
      return project.getService(Factory::class.java).allInstances
    }
  }

  class Factory(project: Project) : ComposerConfigServiceFactory<ComposerAvailablePackageVersionsService>(project) {
    override fun createNewInstance(config: VirtualFile): ComposerAvailablePackageVersionsService {
      return ComposerAvailablePackageVersionsService(project, config)
    }
  }

  // Keys are package names in lower case
  private val myPackageToAvailableVersions = ConcurrentHashMap<String, String>()

  override fun composerConfigInitialized() {
    project.getService(ComposerUpdateAvailabilityService::class.java).scheduleUpdateAvailablePackageVersions(config)
  }

  override fun composerJsonChanged() {
    project.getService(ComposerUpdateAvailabilityService::class.java).updateAvailablePackageVersions(config)
  }

  override fun composerLockChanged(mayBeInDumbMode: Boolean) {
    // No refresh is requested when this change may arrive in dumb mode.
    if (!mayBeInDumbMode) {
      project.getService(ComposerUpdateAvailabilityService::class.java).updateAvailablePackageVersions(config)
    }
  }

  fun updateAvailableVersions(readyToUpdatePackages: Map<String, String>) {
    if (!ComposerDataService.getInstance(project).isLoadUpdateAvailability) {
      return
    }
    // Clearing first makes each call a full replacement. For example, storing {"A/B":"2.0"} and
    // then {"c/d":"1.1"} leaves only "c/d". Keys that differ only by case collapse into one entry.
    myPackageToAvailableVersions.clear()
    myPackageToAvailableVersions.putAll(readyToUpdatePackages.mapKeys { it.key.lowercase() })
  }

  fun getUpdateAvailableVersion(packageName: String): String? {
    if (!ComposerDataService.getInstance(project).isLoadUpdateAvailability) {
      return null
    }
    // "Vendor/Pkg" and "vendor/pkg" find the same entry. The result is null when the setting is
    // off or the package has no entry.
    return myPackageToAvailableVersions.get(packageName.lowercase())
  }

  fun removeUpdateAvailableVersion(packageName: String) {
    if (!ComposerDataService.getInstance(project).isLoadUpdateAvailability) {
      return
    }
    myPackageToAvailableVersions.remove(packageName.lowercase())
  }
}
