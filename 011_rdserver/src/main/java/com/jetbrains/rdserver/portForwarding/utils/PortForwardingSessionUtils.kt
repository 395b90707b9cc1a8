package com.jetbrains.rdserver.portForwarding.utils

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One map for the whole process, safe to use from any thread.
 */
object PortForwardingSessionUtils {
  /** What the backend showed the clients (suggestions of ports to forward), by the id the clients refer to it with. */
  val sessionsMap: MutableMap<UUID, Any> = ConcurrentHashMap()
}
