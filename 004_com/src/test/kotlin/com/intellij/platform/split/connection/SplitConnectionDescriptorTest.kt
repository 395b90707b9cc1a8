/*
 * Starts the test application and checks what the "004_com" plugin descriptor creates. The first
 * test creates every declared class for an opened project and expects exactly three, none null.
 * ConnectionServices must be the very instance getInstance returns, and its timeout getter must
 * agree with the static accessor. ConnectionCoroutines' scope must be active. The second test
 * listens on the application message bus while flipping the widget service's isEnabled.
 */
package com.intellij.platform.split.connection

import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetInternalListener
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.intellij.platform.split.connection.state.config.services.ConnectionServices
import com.intellij.platform.split.connection.util.coroutines.ConnectionCoroutines
import com.intellij.testFramework.PluginTestUtil
import com.intellij.util.application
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
    // created maps class names to instances; comparing its keys with a set ignores order but
    // demands exactly these three names.
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("004_com"), project)
    assertEquals(setOf(ConnectionServices::class.java.name, ConnectionCoroutines::class.java.name,
                       ConnectionConfigurationWidgetService::class.java.name), created.keys)
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
    // assertSame shows the descriptor created the registered service itself, not a second
    // instance.
    assertSame(created[ConnectionServices::class.java.name], ConnectionServices.getInstance())
    assertEquals(ConnectionServices.getInstance().getSoftCancellationTimeout(), ConnectionServices.softCancellationTimeout().get())
    assertTrue(ConnectionCoroutines.getInstance().getScope().isActive)
  }

  @Test
  fun switchingTheTabsTrialsOnTellsTheBusOnce() {
    PluginTestUtil.startApplication()
    val states = mutableListOf<Boolean>()
    // The assertion right after the assignments relies on the listener having run by the time each
    // assignment returns.
    application.messageBus.connect().subscribe(ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      override fun onStateChanged(state: Boolean) {
        states.add(state)
      }
    })
    val tab = service<ConnectionConfigurationWidgetService>()
    tab.isEnabled = true
    // Assigning true a second time must publish nothing, so three assignments give only [true,
    // false].
    tab.isEnabled = true
    tab.isEnabled = false
    assertEquals(listOf(true, false), states)
  }
}
