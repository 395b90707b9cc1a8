/*
 * Disables the weighed New action group when the client lacks write access.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.actions.WeighingNewActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.thinclient.services.ThinClientPermissionHost

internal class ThinClientWeighingNewActionGroup : WeighingNewActionGroup() {

  override fun update(e: AnActionEvent) {
    super.update(e)

    // With no project, the base update's state stands unchanged.
    if (e.project == null) return
    e.presentation.isEnabled = e.presentation.isEnabled && ThinClientPermissionHost.getInstance().hasWriteAccess()
  }
}
