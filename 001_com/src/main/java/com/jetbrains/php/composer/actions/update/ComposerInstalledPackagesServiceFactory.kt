/*
 * Supplies ComposerInstalledPackagesService instances, built with the project and config file, to
 * the per-config-path caching in ComposerConfigServiceFactory.
 */
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ComposerInstalledPackagesServiceFactory(project: Project) : ComposerConfigServiceFactory<ComposerInstalledPackagesService>(project) {

  override fun createNewInstance(config: VirtualFile): ComposerInstalledPackagesService {
    return ComposerInstalledPackagesService(project, config)
  }
}
