package com.intellij.platform.split.connection

import com.intellij.platform.split.connection.state.config.services.ConnectionServices
import com.intellij.platform.split.connection.util.coroutines.ConnectionCoroutines
import com.intellij.testFramework.PluginTestUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlinx.coroutines.isActive
import java.nio.file.Path

class SplitConnectionDescriptorTest {
  @Test
  fun descriptorRegistersWhatTheHostCreates(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("004_com"), project)
    assertEquals(setOf(ConnectionServices::class.java.name, ConnectionCoroutines::class.java.name), created.keys)
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
    assertSame(created[ConnectionServices::class.java.name], ConnectionServices.getInstance())
    assertEquals(ConnectionServices.getInstance().getSoftCancellationTimeout(), ConnectionServices.softCancellationTimeout().get())
    assertTrue(ConnectionCoroutines.getInstance().getScope().isActive)
  }
}
