// Stand-in for the platform's per-client port attributes: the port the other side should listen on.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

data class PerClientPortAttributes(val preferredPortNumber: Int)
