/*
 * Runs UpdateWidgetsProjectActivity on a freshly opened project and checks that it does not bring
 * the project's StatusBarWidgetsManager service into being.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.thinclient.unattendedHost.UpdateWidgetsProjectActivity
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class UpdateWidgetsProjectActivityTest {
  @Test
  fun widgetsAreLeftAloneWhileTheProjectHasNoStatusBar(@TempDir folder: Path) = runBlocking {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    UpdateWidgetsProjectActivity().execute(project)
    // getServiceIfCreated gives null unless something already created the service, so this check
    // creates nothing itself.
    assertNull(project.getServiceIfCreated(StatusBarWidgetsManager::class.java))
  }
}
