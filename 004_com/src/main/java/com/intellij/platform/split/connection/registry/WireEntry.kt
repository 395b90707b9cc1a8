package com.intellij.platform.split.connection.registry

/** One client's wire as the registry keeps it; [connection] is the same holder seen from the control-center tab. */
class WireEntry(val stateHolder: WireStateHolder) {
  /** When the wire was last used (epoch milliseconds); null while it is not timed. */
  @Volatile
  var lastUpdated: Long? = null

  /**
   * The very same object as stateHolder, not a copy.
   */
  val connection: WireStateHolder get() = stateHolder

  override fun toString(): String = "wire ${stateHolder.state.displayName}"
}

/** Ends a wire that left the registry: its session ends, and with it what was bound to the session. */
internal fun dropEntry(stateHolder: WireStateHolder, removed: WireEntry?) {
  getLogger().info("dropping ${stateHolder.state.displayName}" + if (removed == null) " (was not registered)" else "")
  // The session is ended whether or not the entry was registered; removed only changes the log
  // text.
  stateHolder.session.terminate()
}
