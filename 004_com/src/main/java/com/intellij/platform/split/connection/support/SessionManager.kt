/*
 * Holds one Session per name; computeIfAbsent creates it once, even for concurrent callers.
 */
package com.intellij.platform.split.connection.support

import java.util.concurrent.ConcurrentHashMap

/** The sessions open by name. */
class SessionManager {
  private val sessions = ConcurrentHashMap<String, Session>()

  fun getOrCreate(name: String): Session = sessions.computeIfAbsent(name, ::Session)
}
