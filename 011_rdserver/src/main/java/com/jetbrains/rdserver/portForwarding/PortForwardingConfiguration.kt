package com.jetbrains.rdserver.portForwarding

/**
 * The range covers both ends and leaves out 0, which asks the system for any free port.
 */
object PortForwardingConfiguration {
  /** The TCP port numbers a port may be forwarded on. */
  val validPortsRange: IntRange = 1..65535
}
