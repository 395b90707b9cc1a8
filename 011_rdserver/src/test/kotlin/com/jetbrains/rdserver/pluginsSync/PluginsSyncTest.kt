/*
 * Checks both sides of plug-in sync. The backend answers whether it has a plug-in, including one
 * installed during the session. When a plug-in is installed, the backend tells the client only if
 * the client does not already have it.
 */
package com.jetbrains.rdserver.pluginsSync

import com.intellij.ide.plugins.InstalledPluginsState
import com.intellij.openapi.extensions.PluginId
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.codeWithMe.model.PluginSyncModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginsSyncTest {
  @Test
  fun backendAnswersWhichPluginsItHasAndTellsTheClientOfInstalls(): Unit = runBlocking {
    PluginTestUtil.startApplication()
    val lifetime = LifetimeDefinition()
    val model = PluginSyncModel()
    val manager = BackendLanguagePluginsSyncManager(lifetime, model)
    // The question goes through the model's isPluginInstalledOnBackend call, so the answer comes
    // from the manager's handler.
    suspend fun backendHas(id: String) = model.isPluginInstalledOnBackend.startSuspending(id)

    assertTrue(backendHas("011_rdserver"))
    assertFalse(backendHas("no.such.plugin"))
    // A plug-in that InstalledPluginsState counts as installed is then reported as present on the
    // backend.
    InstalledPluginsState.getInstance().onPluginInstall(PluginId.getId("installed.now"))
    assertTrue(backendHas("installed.now"))

    val clientHas = mutableSetOf("012_unattendedHost")
    // The client handler answers at once, from clientHas.
    model.isPluginInstalledOnClient.set { _, id -> RdTask<Boolean>().apply { set(id in clientHas) } }
    val installed = mutableListOf<String>()
    model.installOnBackendFinished.advise(lifetime) { installed += it }
    // The client already has 012_unattendedHost, so its install is not announced; the client lacks
    // 011_rdserver, so that install is.
    manager.pluginInstalled(PluginId.getId("012_unattendedHost")).join()
    manager.pluginInstalled(PluginId.getId("011_rdserver")).join()
    assertEquals(listOf("011_rdserver"), installed)
    assertFalse(backendHas("011_rdserver"), "a plug-in the client was told of no longer counts as the backend's")
    lifetime.terminate()
  }
}
