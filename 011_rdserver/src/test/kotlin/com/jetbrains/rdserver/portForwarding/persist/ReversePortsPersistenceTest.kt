/*
 * Checks that a project's reverse port persistence component keeps the persistent manager's list
 * in step with what it persists and reloads, and that after disposal it saves nothing.
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.testFramework.PluginTestUtil
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ReversePortsPersistenceTest {
  @AfterEach
  fun forgetConfigFolder() {
    System.clearProperty("idea.config.path")
  }

  @Test
  fun forwardedClientPortsAreKeptWhileTheProjectsComponentIsThere(@TempDir folder: Path, @TempDir config: Path): Unit = runBlocking {
    // The config path is set before the application starts, so the persisted state is kept in the
    // temporary folder.
    System.setProperty("idea.config.path", config.toString())
    PluginTestUtil.startApplication()
    val component = PluginTestUtil.openProject(folder).getService(PerProjectReversePortForwardingPersistentComponent::class.java)
    val kept = PortForwardingPersistentManager.getInstance()
    val web = ReverseForwardedPortInfo(3000, "web")
    val db = ReverseForwardedPortInfo(5432, null)

    component.persistPort(web).join()
    // web has already been persisted, yet reloading with web and db gives each once, in the order
    // given.
    component.reloadPorts(listOf(web, db)).join()
    assertEquals(listOf(web, db), kept.getReversePorts())
    // Reloading replaces the whole list, so web, no longer given, is dropped.
    component.reloadPorts(listOf(db)).join()
    assertEquals(listOf(db), kept.getReversePorts())

    component.dispose()
    component.persistPort(web).join()
    assertEquals(listOf(db), kept.getReversePorts(), "nothing is saved without the state token")
  }
}
