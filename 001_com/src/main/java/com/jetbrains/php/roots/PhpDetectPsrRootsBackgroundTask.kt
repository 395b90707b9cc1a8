/*
 * Detects PSR namespace source roots in the background once a project opens, and updates the
 * Composer settings first. Composer configs are detected in a smart read action and written on the
 * EDT only when the receiver reports a change. After that, the Composer install notifier is told
 * that the project opened. Root detection goes on only if the project had no content source roots.
 * Detected roots that Composer does not already handle are added module by module through
 * modifiable models, and a notification with revert and view actions may follow.
 */
package com.jetbrains.php.roots

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.ComposerDetectionManager
import com.jetbrains.php.composer.json.ComposerInstallNotifier
import kotlinx.coroutines.CoroutineScope

/**
 * Works as the suspend body given to withBackgroundProgress, and hands each decision back to the
 * receiver.
 */
internal class PhpDetectPsrRootsBackgroundTask(
  private val project: Project,
  private val receiver: PhpDetectPsrRootsOnProjectOpen,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Taken before any settings are written, so only roots the project had at the start stop
    // detection further down.
    val existedRoots = ProjectRootManager.getInstance(project).contentSourceRoots
    val composerConfigs = smartReadAction(project) { ComposerDetectionManager.detectComposer(project) }
    // A null Composer detection result counts as unchanged, so nothing is written in that case.
    if (receiver.isChanged(project, composerConfigs)) {
      edtWriteAction { ComposerDetectionManager.updateProjectSettings(project, composerConfigs) }
    }
    ComposerInstallNotifier.getInstance(project).onProjectOpened()
    // Any existing source root ends the task here, after the Composer steps above have already
    // run.
    if (existedRoots.isNotEmpty()) {
      return
    }

    val roots = smartReadAction(project) {
      PhpPsrNamespaceRootDetector.findSourceRoots(project).filter {
        // A candidate whose path is exactly the project base path is never offered as a source
        // root.
        !StringUtil.equals(it.sourcePath, project.getBasePath())
      }
    }
    // roots that are not already covered by the composer configuration
    val uncontrolledRoots = receiver.filterOutControlledByComposer(project, roots).toMutableList()

    // An empty list after filtering means every candidate sits under a Composer config that has an
    // autoload section.
    if (uncontrolledRoots.isEmpty()) {
      return
    }

    // The module array is read once, and each module's lookup runs in its own read action.
    for (module in readAction { ModuleManager.getInstance(project).modules }) {
      val root = readAction { receiver.findRootInModule(module, uncontrolledRoots) }
      if (root != null) {
        val model = readAction { ModuleRootManager.getInstance(module).modifiableModel }
        // The whole mutable list is passed, not only the matched root, and the notification below
        // checks it for emptiness after the loop.
        PhpPsrNamespaceRootDetector.addSourceRoots(model, uncontrolledRoots)
        // The model is taken in a read action but committed in an EDT write action.
        edtWriteAction { model.commit() }
      }

    }

    if (uncontrolledRoots.isEmpty()) {
      val title = PhpBundle.message("actions.detect.namespace.roots.notification.title")
      val message = PhpBundle.message("found.roots.configured")
      val actions = arrayOf(PhpPsrNamespaceNotifier.createRevertAction(PhpBundle.message("psr.roots.revert")),
                            PhpPsrNamespaceNotifier.createViewAction(project, PhpBundle.message("actions.detect.namespace.roots.view.configuration")))
      PhpPsrNamespaceNotifier.showNotification(project, title, message, *actions)
    }
  }
}
