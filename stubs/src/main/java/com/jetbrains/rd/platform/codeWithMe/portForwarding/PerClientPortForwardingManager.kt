// Stand-in for the platform's PerClientPortForwardingManager: the ports forwarded for one client's session
// (the implementation registered as an application service stands for the session's).
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession

interface PerClientPortForwardingManager : PortForwardingManager {
  companion object {
    @Suppress("UNUSED_PARAMETER")
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      ApplicationManager.getApplication().getService(PerClientPortForwardingManager::class.java)
  }
}
