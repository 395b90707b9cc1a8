/*
 * Suspending block that asks a project-view select-in target to select the given file context,
 * taking focus only if requestFocus is set; the scope is unused.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.FileSelectInContext
import com.intellij.ide.impl.ProjectViewSelectInTarget
import kotlinx.coroutines.CoroutineScope

internal class SelectInTargetBlock(
  private val selectInTarget: ProjectViewSelectInTarget,
  private val context: FileSelectInContext,
  private val requestFocus: Boolean,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    selectInTarget.selectIn(context, requestFocus)
  }
}
