// Stand-in for the platform's PortDirectionType: whether a port is forwarded from the backend to the client or back.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType {
  /** A backend port that the client can reach on its side. */
  DIRECT,

  /** A client port that the backend can reach on its side. */
  REVERSED
}
