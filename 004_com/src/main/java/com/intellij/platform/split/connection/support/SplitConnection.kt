package com.intellij.platform.split.connection.support

/** A connection over the [socket] endpoint; [pollConnection] hands the socket's state on to the [monitor]. */
class SplitConnection(val socket: Endpoint, val monitor: ConnectionMonitor = ConnectionMonitor()) {
  fun pollConnection() {
    val state = socket.connected.value
    // Only a changed state is written; a refused trySetValue, such as after a final state, is
    // ignored.
    if (monitor.connected.value != state) monitor.connected.trySetValue(state)
  }

  companion object {
    /**
     * Volatile so a list swapped on one thread is seen by pollers on others.
     */
    @Volatile
    private var pollTargets: List<SplitConnection>? = null

    /** The connections polled repeatedly, or null when only single polls are made. */
    fun getPollTargets(): List<SplitConnection>? = pollTargets

    fun setPollTargets(targets: List<SplitConnection>?) {
      pollTargets = targets
    }
  }
}
