package com.jetbrains.thinclient.connection2

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/** The links the client connected to, most recent last, and the connection states reported for them. */
object RecentUriRegistry {
  private val uris = CopyOnWriteArrayList<URI>()
  private val reportedStates = CopyOnWriteArrayList<ConnectionStateKind>()

  /**
   * The live copy-on-write list, so iterating it while states are added never throws.
   */
  val states: List<ConnectionStateKind> get() = reportedStates

  fun add(uri: URI) {
    // Removing first keeps each link once and moves a repeated one to the end.
    uris.remove(uri)
    uris.add(uri)
  }

  fun add(state: ConnectionStateKind) {
    // States are appended as reported; duplicates are kept.
    reportedStates.add(state)
  }
}
