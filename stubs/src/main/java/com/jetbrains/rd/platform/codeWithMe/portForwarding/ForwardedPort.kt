// Stand-in for the platform's ForwardedPort: a port forwarded between the backend and a client.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

interface ForwardedPort {
  /** The port that is forwarded (on the backend for direct ports, on the client for reversed ones). */
  val targetPortNumber: Int

  /** The port the other side listens on, where there is one. */
  val counterpartPortNumber: Int?

  val configuration: PortConfiguration
  val labels: Set<String>
  val presentation: PortPresentation

  /** False once the port is removed. */
  val isValid: Boolean
}
