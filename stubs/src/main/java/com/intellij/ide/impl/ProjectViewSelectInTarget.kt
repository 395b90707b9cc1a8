// Stand-in for the platform's ProjectViewSelectInTarget: selects the file of a context in a project view pane.
package com.intellij.ide.impl

import com.intellij.ide.SelectInContext
import com.intellij.openapi.vfs.VirtualFile

abstract class ProjectViewSelectInTarget {
  /** Shows the file in the pane and selects it. */
  protected abstract suspend fun select(file: VirtualFile, requestFocus: Boolean)

  suspend fun selectIn(context: SelectInContext, requestFocus: Boolean) {
    select(context.virtualFile, requestFocus)
  }
}
