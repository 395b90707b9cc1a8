/*
 * Three states of a forwarded port's row, each giving the row's icon and message text; Success and
 * Pending are shared single objects, while each Error carries its own reason.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import javax.swing.Icon

/** Where a row's port stands: the other side listens on its port, waits to, or could not. */
sealed class PortForwardingStatus {
  abstract val defaultIcon: Icon

  abstract fun getMessage(port: ForwardedPort?): String

  object Success : PortForwardingStatus() {
    override val defaultIcon: Icon get() = AllIcons.General.InspectionsOK

    /**
     * A null port leaves the number out, so the text reads "Port  is forwarded" with two spaces.
     */
    override fun getMessage(port: ForwardedPort?): String = "Port ${port?.targetPortNumber ?: ""} is forwarded"
  }

  object Pending : PortForwardingStatus() {
    override val defaultIcon: Icon get() = AllIcons.General.BalloonInformation

    override fun getMessage(port: ForwardedPort?): String = "Port ${port?.targetPortNumber ?: ""} waits for its counterpart"
  }

  class Error(val reason: String) : PortForwardingStatus() {
    override val defaultIcon: Icon get() = AllIcons.General.BalloonError

    /**
     * The port is ignored, and the reason given when the Error was made is shown as it is.
     */
    override fun getMessage(port: ForwardedPort?): String = reason
  }
}
