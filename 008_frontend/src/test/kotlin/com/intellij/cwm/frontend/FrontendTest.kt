/*
 * Tests the frontend plug-in's declared classes. Each test starts a test application and opens a
 * project in a temporary folder, then checks either the classes created from the "008_frontend"
 * descriptor or the tool-window startup activity. The second test changes the process-wide
 * FrontendProcessInfo.role, so the after-each hook sets it back to LOCAL and every test starts
 * from the same role.
 */
package com.intellij.cwm.frontend

import com.intellij.cwm.frontend.toolwindow.ThinClientCodeWithMeToolWindowStartupActivity
import com.intellij.cwm.frontend.ui.CWMConnectionProgressDialog
import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.thinclient.comms.ConnectionProgressWindowProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JList

class FrontendTest {
  @AfterEach
  fun localAgain() {
    // The role is shared state; without this reset, the GUEST role set in the tool-window test
    // would carry over into whichever test runs next.
    FrontendProcessInfo.role = FrontendProcessInfo.Role.LOCAL
  }

  @Test
  fun theProgressWindowIsMadeOnlyWhereSomeoneWatches(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("008_frontend"), PluginTestUtil.openProject(folder))
    // Exactly two classes are expected, and single() below fails unless exactly one of them is a
    // ConnectionProgressWindowProvider.
    assertEquals(2, created.size)
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
    val provider = created.values.filterIsInstance<ConnectionProgressWindowProvider>().single()
    val scope = CoroutineScope(Job())
    // With false, the provider returns a dialog bound to the very scope passed in (checked by
    // identity, not equality); with true, it returns null and no window is made.
    assertTrue((provider.createConnectionProgressWindow(false, scope) as CWMConnectionProgressDialog).cs === scope)
    assertNull(provider.createConnectionProgressWindow(true, scope))
  }

  @Test
  fun aGuestGetsTheToolWindowRegisteredAndHidden(@TempDir folder: Path) = runBlocking {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    ThinClientCodeWithMeToolWindowStartupActivity().execute(project)
    // Under the default LOCAL role, the activity registers no tool window.
    assertNull(ToolWindowManager.getInstance(project).getToolWindow(CodeWithMeToolWindowFactory.ID), "not on a local IDE")

    // Running the activity again on the same project after switching to GUEST does register the
    // window, and it starts hidden.
    FrontendProcessInfo.role = FrontendProcessInfo.Role.GUEST
    ThinClientCodeWithMeToolWindowStartupActivity().execute(project)
    val window = ToolWindowManager.getInstance(project).getToolWindow(CodeWithMeToolWindowFactory.ID)!!
    assertFalse(window.isVisible)
    window.show()
    // Once shown, the window's component has exactly one child, a JList.
    assertTrue(window.component.components.single() is JList<*>, "shown, it lists the session's users")
  }
}
