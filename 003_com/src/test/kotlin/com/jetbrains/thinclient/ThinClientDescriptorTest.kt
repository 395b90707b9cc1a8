/*
 * Opens a project in a temporary folder and creates the classes the 003_com descriptor declares.
 * It expects at least one, each non-null, and passes the name as the message so a failure names
 * the class.
 */
package com.jetbrains.thinclient

import com.intellij.testFramework.PluginTestUtil
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ThinClientDescriptorTest {
  @Test
  fun descriptorRegistersWhatTheHostCreates(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("003_com"), project)
    assertTrue(created.isNotEmpty())
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
  }
}
