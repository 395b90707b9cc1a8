// Stand-in for the platform's PortConfiguration: how a port is forwarded (TCP for every client, TCP for one client
// in either direction, or exposed as a URL).
package com.jetbrains.rd.platform.codeWithMe.portForwarding

abstract class PortConfiguration {
  abstract class TcpForwarding(val type: PortDirectionType) : PortConfiguration()

  /** A backend port forwarded to the same port of every client. */
  open class GlobalTcpForwarding : TcpForwarding(PortDirectionType.DIRECT)

  /** A port forwarded for one client; the other side listens on the preferred port where it can. */
  abstract class PerClientTcpForwarding(type: PortDirectionType) : TcpForwarding(type) {
    abstract val attributes: PerClientPortAttributes
  }

  open class UrlExposure(val exposedUrl: String) : PortConfiguration()
}
