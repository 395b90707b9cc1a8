/*
 * Checks that focusing the project window sends a request to a client only when the call is made
 * under that client's id. The request carries the flag given to the call.
 */
package com.jetbrains.rdserver.ide

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.ProjectUtilService
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocolModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ProjectUtilServiceTest {
  @Test
  fun focusingTheProjectWindowOnAClientsBehalfAsksThatClient(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    // The guest is registered with the sessions manager so that the service can reach it.
    val guest = ClientAppSession(ClientId("guest"), ClientKind.GUEST).also { ClientSessionsManager.getInstance().registerSession(it) }
    val requests = mutableListOf<Boolean>()
    // Collects each value fired on the guest's focusProjectWindow signal for this project.
    getProtocolModel(guest.getProjectSession(project)).projectViewModel.focusProjectWindow.advise(Lifetime.Eternal) { requests += it }
    val service = project.getService(ProjectUtilService::class.java)

    // This call is made outside the guest's client id, so it must not reach the guest, which
    // leaves true as the only request.
    service.focusProjectWindow(false)
    ClientId.withClientId(guest.clientId) { service.focusProjectWindow(true) }
    assertEquals(listOf(true), requests)
  }
}
