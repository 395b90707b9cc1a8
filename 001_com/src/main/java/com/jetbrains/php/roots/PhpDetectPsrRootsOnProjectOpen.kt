/*
 * Runs PSR namespace root detection once after a project opens, except in unit-test mode. It waits
 * for smart mode, then runs PhpDetectPsrRootsBackgroundTask under a cancellable background
 * progress, with this class as its receiver. It always completes a deferred in
 * PhpDetectPsrRootsFinishedService, so code waiting on it is released even when detection fails.
 * The three internal methods are the checks the task calls: whether the Composer configs changed,
 * which candidate root lies in a module, and which candidates Composer does not control.
 */
package com.jetbrains.php.roots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.waitForSmartMode
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.observation.TrackingUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.ComposerConfigUtils
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerDetectionManager
import com.jetbrains.php.composer.ComposerUtils
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory
import com.jetbrains.php.config.PhpActivityKey

class PhpDetectPsrRootsOnProjectOpen : ProjectActivity {
  init {
    // Throwing here keeps the activity out of unit-test runs.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      throw ExtensionNotApplicableException.create()
    }
  }
  override suspend fun execute(project: Project) {
    try {
      TrackingUtil.trackActivity(project, PhpActivityKey) {
        processRoots(project)
      }
    } finally {
      // Sits in finally, so waiters resume on success, on an exception and on cancellation alike.
      PhpDetectPsrRootsFinishedService.getInstance(project).finishedDeferred.complete(Unit)
    }
  }

  private suspend fun processRoots(project: Project) {
    // Index-based detection in the task needs smart mode, so the wait comes before the progress
    // starts.
    project.waitForSmartMode()
    withBackgroundProgress(project, PhpBundle.message("background.task.detect.namespace.roots.progress.title"), true,
                           PhpDetectPsrRootsBackgroundTask(project, this))
  }

  internal fun isChanged(project: Project, composerConfigs: ComposerDetectionManager.ComposerConfigs?): Boolean {
    val prevData = ComposerConfigManager.getInstance(project)
    if (composerConfigs == null) return false
    logger.trace("Check for Composer Configs changes: project: $project, doNotAskAgain: ${ComposerDataService.getInstance(project).doNotAskAgain()}, old main config: ${prevData.getMainConfig()}, new main config: ${composerConfigs.main()}, old subprojects: ${prevData.getSubProjectConfigs()}, new subprojects: ${composerConfigs.subProjects()}")

    // With doNotAskAgain set, a changed main config alone no longer counts as a change.
    if (!ComposerDataService.getInstance(project).doNotAskAgain() && prevData.getMainConfig() != composerConfigs.main()) return true
    // Subproject lists are compared only while the stored data is not configured, and the
    // comparison is order-sensitive.
    if (!prevData.isConfigured() && prevData.getSubProjectConfigs().toList() != composerConfigs.subProjects()) return true

    return false
  }

  internal fun findRootInModule(module: Module, roots: List<PhpSourceRootTemplate>): PhpSourceRootTemplate? {
    val contentEntries = ModuleRootManager.getInstance(module).contentEntries

    // A module with no content entries can never match, so it yields null.
    if (contentEntries.isNotEmpty()) {
      return roots.firstOrNull { PhpPsrNamespaceRootDetector.isInContent(contentEntries, it) }
    }

    return null
  }

  internal fun filterOutControlledByComposer(project: Project, roots: List<PhpSourceRootTemplate>) : List<PhpSourceRootTemplate> {
    // Example: roots A and B under a config with an autoload section are dropped, while root C
    // with no config is kept. Groups keep the order in which their first root appears.
    return roots.groupBy { getComposerConfig(project, it.sourcePath) }
      .filter { (composerConfig, _) ->
        composerConfig == null ||
        !ComposerConfigUtils.containsSection(composerConfig, "autoload")
      }
      .values
      .flatten()
  }
  
  private fun getComposerConfig(project: Project, path: String): VirtualFile? {
    // An unresolvable path gives a null key, so that root is treated as not controlled by
    // Composer.
    val filePath = ComposerUtils.refreshAndFindFileByPath(path) ?: return null

    return ComposerLibraryServiceFactory.getInstance(project, filePath).config
  }
}

/**
 * Shared logger for this package, used by isChanged for trace output.
 */
internal val logger = logger<PhpDetectPsrRootsOnProjectOpen>()
