/*
 * Finds Composer-backed test framework configurations that have dropped out of the new set of
 * executable paths. Each local configuration is paired with the Composer config client whose
 * expected vendor executable matches its path. A pair is kept only when its path is absent from
 * the new set, its package is still declared in composer.json and sync is enabled for its
 * framework type. The matching clients are returned.
 */
package com.jetbrains.php.testFramework

import com.intellij.openapi.project.Project
import com.jetbrains.php.composer.ComposerConfigUtils
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerUtils
import com.jetbrains.php.composer.configData.ComposerConfigClient
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory

fun getRemovedAutoConfigurable(
  project: Project,
  newExecutablePaths: Set<String>,
): List<PhpTestFrameworkComposerConfig> {
  val composerDataService = ComposerDataService.getInstance(project)
  // Converting to a set drops duplicate path/client pairs before filtering.
  return PhpTestFrameworkSettingsManager.getInstance(project).allConfigurations.filter { it.isLocal }.map { it.executablePath to it.getComposerConfigClient(project) }.let {
    it.filter { (_, config) -> config != null }.toSet()
  }.takeIf {
    // optimization
    it.isNotEmpty()
  }?.asSequence()?.filter { (path, composerConfig) ->
    // has auto-configurable config
    composerConfig != null
    // from the previous state
    && !newExecutablePaths.contains(path)
    // package exists in composer.json
    && hasComposerPackage(project, path, composerConfig)
    // and is enabled
    && composerDataService.isTestFrameworkSyncEnabled(composerConfig.frameworkType)
  }?.mapNotNull { it.second }?.toList() ?: emptyList()
}

/**
 * Returns false when either argument is null. Otherwise it locates the composer.json for the
 * executable path and asks the client whether the parsed file declares its package.
 */
private fun hasComposerPackage(project: Project, executablePath: String?, composerClient: PhpTestFrameworkComposerConfig?): Boolean {
  return if (executablePath != null && composerClient != null) {
    val composerConfigPath = ComposerConfigManager.getInstance(project).getConfigPath(executablePath)
    val composerFile = composerConfigPath?.let { path -> ComposerUtils.refreshAndFindFileByPath(path) }

    composerFile != null && composerClient.hasPackage(
      project,
      ComposerConfigUtils.parseJson(composerFile),
      composerFile
    )
  }
  else {
    false
  }
}


/**
 * Returns null for non-local configurations and when no Composer config path or vendor directory
 * is found. Otherwise the first registered test framework extension whose executable under the
 * vendor directory equals this configuration's path wins.
 */
private fun PhpTestFrameworkConfiguration.getComposerConfigClient(project: Project): PhpTestFrameworkComposerConfig? {
  if (!isLocal) return null

  val path = ComposerConfigManager.getInstance(project).getConfigPath(this.executablePath) ?: return null

  val composerFile = ComposerUtils.refreshAndFindFileByPath(path)
  val vendorDir = ComposerLibraryServiceFactory.getInstance(project, composerFile).vendorDir
  val vendorDirPath = vendorDir?.path ?: return null
  return ComposerConfigClient.EP_NAME.extensionList.asSequence()
    .filterIsInstance<PhpTestFrameworkComposerConfig>()
    .firstOrNull {
      val detectedExecutablePath = it.getExecutablePath(vendorDirPath)

      detectedExecutablePath == executablePath
    }
}
