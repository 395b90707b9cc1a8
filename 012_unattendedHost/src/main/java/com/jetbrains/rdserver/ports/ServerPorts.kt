package com.jetbrains.rdserver.ports

/**
 * toString of this port prints 0, not the port the system later picks.
 */
object ServerPorts {
  /** With no port given the host listens on any free one. */
  val DEFAULT: ServerPort = FixedServerPort(0)
}
