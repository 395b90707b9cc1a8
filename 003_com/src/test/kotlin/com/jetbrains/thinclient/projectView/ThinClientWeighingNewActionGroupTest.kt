/*
 * Checks the new-action group against the host's permission: disabled without write access,
 * enabled once it is granted, and disabled when the event has no project.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.thinclient.services.ThinClientPermissionHost
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ThinClientWeighingNewActionGroupTest {
  @Test
  fun newGroupFollowsTheHostsWriteAccess(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val group = ThinClientWeighingNewActionGroup()
    val readOnly = AnActionEvent(project)
    group.update(readOnly)
    assertFalse(readOnly.presentation.isEnabled)

    // The permission starts false in the application service, and setting it here is what enables
    // the next update.
    ThinClientPermissionHost.getInstance().writeAccess.value = true
    val writable = AnActionEvent(project)
    group.update(writable)
    assertTrue(writable.presentation.isEnabled)

    // Write access is already on, so a disabled result here comes from the missing project alone.
    val noProject = AnActionEvent(null)
    group.update(noProject)
    assertFalse(noProject.presentation.isEnabled)
  }
}
