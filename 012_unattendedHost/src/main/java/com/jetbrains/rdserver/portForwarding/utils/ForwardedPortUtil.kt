package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration

/**
 * A port with any configuration other than TCP forwarding is never treated as non-user, whatever
 * its labels.
 */
object ForwardedPortUtil {
  /** A TCP port that a plug-in forwards for its own use (it carries the plug-in's labels); the tab shows only the user's. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.configuration is PortConfiguration.TcpForwarding && port.labels.isNotEmpty()
}
