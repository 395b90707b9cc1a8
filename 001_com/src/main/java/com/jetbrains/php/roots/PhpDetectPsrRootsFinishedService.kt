/*
 * Per-project service holding a deferred that code can await until PSR root detection is marked
 * finished. In unit test mode it starts already completed, so waiters never block.
 */
package com.jetbrains.php.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.CompletableDeferred

@Service(Service.Level.PROJECT)
class PhpDetectPsrRootsFinishedService {
  /**
   * Completes at most once; later complete calls have no effect and return false.
   */
  val finishedDeferred = CompletableDeferred<Unit>()

  init {
    if (application.isUnitTestMode) {
      finishedDeferred.complete(Unit)
    }
  }

  companion object {
    fun getInstance(project: Project): PhpDetectPsrRootsFinishedService {
      return project.service<PhpDetectPsrRootsFinishedService>()
    }
  }
}
