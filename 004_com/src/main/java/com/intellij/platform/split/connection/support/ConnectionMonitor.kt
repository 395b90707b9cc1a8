package com.intellij.platform.split.connection.support

import com.intellij.platform.split.connection.bandwidth.LockedProperty

/** The state of a connection as its polls last saw it. */
class ConnectionMonitor {
  /**
   * Copied from the socket's state by SplitConnection.pollConnection, so it may lag by one poll.
   */
  val connected: LockedProperty = LockedProperty()
}
