// Stand-in for the platform's PortAlreadyForwardedException: names the port that holds the number already.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

class PortAlreadyForwardedException(message: String, val conflictingPort: ForwardedPort) : IllegalStateException(message)
