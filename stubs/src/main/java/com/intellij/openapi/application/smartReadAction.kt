// Stand-in for the platform's smartReadAction: waits until the project's indexes are ready, then computes the value under
// the read lock.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.waitForSmartMode

suspend fun <T> smartReadAction(project: Project, action: () -> T): T {
  project.waitForSmartMode()
  // Unlike the platform, smart mode is not checked again under the lock, so indexing may start in
  // between.
  return readAction(action)
}
