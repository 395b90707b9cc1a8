package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.reactive.Property

/** The frontend's link to an unattended host it controls: the session, once one is set up. */
@Service(Service.Level.APP)
class ThinClientUnattendedHostControlHost {
  /**
   * Two levels to wait on: a session may be set while its model, or the model's session, is still
   * null.
   */
  val session: Property<ControlSession?> = Property(null)

  /** A control session with the host; its model holds the remote-control session once the host sent it. */
  class ControlSession(val model: ControlModel?)

  class ControlModel {
    val session: Property<RemoteControlSession?> = Property(null)
  }

  companion object {
    /**
     * One instance per application, as the service level says.
     */
    fun getInstance(): ThinClientUnattendedHostControlHost =
      ApplicationManager.getApplication().getService(ThinClientUnattendedHostControlHost::class.java)
  }
}
