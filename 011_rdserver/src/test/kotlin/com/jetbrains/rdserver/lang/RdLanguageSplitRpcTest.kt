/*
 * Checks three answers of the language split RPC. It lists the backend's plug-ins, reports no
 * modules for the host plug-in, and answers an unknown plug-in id with empty dependencies rather
 * than an error.
 */
package com.jetbrains.rdserver.lang

import com.intellij.openapi.application.ApplicationManager
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitRpc
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RdLanguageSplitRpcTest {
  @Test
  fun clientLearnsTheBackendsPluginsAndTheirModules(): Unit = runBlocking {
    PluginTestUtil.startApplication()
    // The RPC is taken from the application's services.
    val rpc = ApplicationManager.getApplication().getService(RdLanguageSplitRpc::class.java)
    assertTrue("011_rdserver" in rpc.getPluginIdList())
    val info = rpc.getModulesInfo("011_rdserver")
    assertEquals(emptyList<String>(), info.modules)
    assertEquals(emptyList<String>(), rpc.getModulesInfo("no.such.plugin").dependencies)
  }
}
